/*
 * Reads a picked file as text for import.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.net.Uri

/** 导入：按 UTF-8 读所选文件全文，读不到或出错返回 null。 */
internal suspend fun readImportText(ctx: Context, uri: Uri): String? =
    runCatching {
        // A null stream yields null; use closes the reader even if readText throws.
        ctx.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    }.getOrNull()
