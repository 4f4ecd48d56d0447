/*
 * Runs Importer on the pasted text, showing its progress and final message through importMsg.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 设置页：跑导入。
 */
internal suspend fun runImport(
    ctx: Context,
    importing: MutableState<Boolean>,
    importMsg: MutableState<String>,
    pasteText: MutableState<String>,
    pasteOpen: MutableState<Boolean>,
) {
    importing.value = true
    importMsg.value = ""
    // The callback overwrites importMsg with each progress message during the run.
    val res = Importer.run(ctx, pasteText.value) { importMsg.value = it }
    importMsg.value = res.message
    importing.value = false
    // Only success clears and closes the paste box, so failed input stays for retry.
    if (res.ok) { pasteText.value = ""; pasteOpen.value = false }
}
