package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 设置页：跑导入。
 */
internal suspend fun runImport(
    ctx: Context,
    importingDelegate: MutableState<Boolean>,
    importMsgDelegate: MutableState<String>,
    pasteTextDelegate: MutableState<String>,
    pasteOpenDelegate: MutableState<Boolean>,
) {
    importingDelegate.value = true
    importMsgDelegate.value = ""
    val incoming = pasteTextDelegate.value
    // Progress callbacks overwrite the message, then the final result replaces it.
    val res = Importer.run(ctx, incoming) { importMsgDelegate.value = it }
    importMsgDelegate.value = res.message
    importingDelegate.value = false
    // Pasted text and the panel are cleared only on success; a failure keeps them.
    if (res.ok) { pasteTextDelegate.value = ""; pasteOpenDelegate.value = false }
}
