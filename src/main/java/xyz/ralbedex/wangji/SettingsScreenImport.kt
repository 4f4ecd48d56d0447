/*
 * Sets the importing flag, reads the chosen file's text on the IO dispatcher, runs Importer on it
 * while streaming progress strings into importMsg, then shows the outcome message and clears the
 * flag.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读用户所选文件，交 Importer；把进度和结果写到 importMsg。 */
internal suspend fun importSelectedFile(
    ctx: Context,
    importing: MutableState<Boolean>,
    importMsg: MutableState<String>,
    uri: Uri
) {
    importing.value = true
    importMsg.value = "正在读文件…"
    // A read that yields null still goes on to Importer, as empty text.
    val text = withContext(Dispatchers.IO) { readImportText(ctx, uri) } ?: ""
    val outcome = Importer.run(ctx, text) { importMsg.value = it }
    importMsg.value = outcome.message
    importing.value = false
}
