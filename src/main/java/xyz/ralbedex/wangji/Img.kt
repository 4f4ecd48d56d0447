/*
 * Stores chat images as JPEG files under a chat_img folder in app storage, decodes them back
 * downsampled to a target edge, and reads them as base64. save and bitmap both read bounds first
 * and then pass sampleFor's power-of-two factor to the real decode. Decoded images go into a
 * shared three-entry LRU cache, which is locked on each access.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 聊天图片的本地文件管理：按文件名存在 filesDir/chat_img/ 下。
 * 支持：压缩落盘、按需降采样解码成 ImageBitmap、读成 base64、删除。
 */
object Img {
    data class Saved(val name: String, val w: Int, val h: Int)

    /**
     * Calls mkdirs on every access, so file and save always find the folder present.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "chat_img").apply { mkdirs() }

    /**
     * 解码用的整数采样率（2 的幂）：一路翻倍到宽、高都不超过 targetPx 为止。
     * 任一参数非正时返回 1（不降采样）。
     */
    internal fun sampleFor(w: Int, h: Int, targetPx: Int): Int {
        if (w <= 0 || h <= 0 || targetPx <= 0) return 1
        var n = 1
        // For 3000x2000 and targetPx 1024, n goes 1, 2, 4 and stops at 750x500, returning 4.
        while (w / n > targetPx || h / n > targetPx) n *= 2
        return n
    }

    /** 从 uri 读图落盘：先读原尺寸再按 max 边降采样压缩成 jpg。失败返回 null。 */
    fun save(ctx: Context, uri: Uri, max: Int = 1024, quality: Int = 78): Saved? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val ow = opts.outWidth; val oh = opts.outHeight
        // The stream is opened a second time because the bounds pass has already consumed the
        // first one.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleFor(ow, oh, max) })
        } ?: return@runCatching null
        val name = "${UUID.randomUUID()}.jpg"
        FileOutputStream(File(dir(ctx), name)).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        bmp.recycle()
        // Records the original width and height, not the size of the downsampled JPEG.
        Saved(name, ow, oh)
    }.getOrNull()

    /**
     * 按 targetPx 降采样解码图片，并在内存里 LRU 缓存最近 CACHE_SIZE 张。
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(CACHE_SIZE, 0.75f, true) {
        // With access order set to true, each get moves an entry to the tail, so a fourth insert
        // evicts the least recently used image.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > CACHE_SIZE
    }
    private const val CACHE_SIZE = 3

    fun bitmap(ctx: Context, name: String, targetPx: Int = 720): ImageBitmap? = runCatching {
        // The cache key is only the name, so a hit returns the earlier decode whatever targetPx
        // is.
        synchronized(cache) { cache[name] }?.let { return it }
        val f = file(ctx, name); if (!f.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, targetPx) }
        val bmp = BitmapFactory.decodeFile(f.absolutePath, opts) ?: return null
        val img = bmp.asImageBitmap()
        synchronized(cache) { cache[name] = img }
        img
    }.getOrNull()

    /** 原文件→base64（不换行）；文件不存在或读取失败返回 null。 */
    fun base64(ctx: Context, name: String): String? = runCatching {
        val f = file(ctx, name); if (!f.exists()) return null
        Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
    }.getOrNull()

    fun file(ctx: Context, name: String): File = File(dir(ctx), name)

    /**
     * The trailing let discards the Boolean result and any exception, so this returns Unit.
     */
    fun delete(ctx: Context, name: String) = runCatching { file(ctx, name).delete() }.let {}
}
