package xyz.ralbedex.wangji

import kotlin.math.abs
import kotlin.math.ceil

// Rough height estimate: about 16dp per character, plus padding and any attached image.
fun estimateHeightDp(msg: Ai.Msg, widthDp: Float, lineHeightDp: Float): Float {
    // Clamped to 1 so narrow widths never divide by zero; 320dp gives 20 chars per line.
    val charsPerLine = maxOf(1, (widthDp / 16.0f).toInt())
    var lines = 0
    msg.content.split('\n').forEach { line ->
        lines += maxOf(1, ceil(line.length.toFloat() / charsPerLine).toInt())
    }
    var height = lines * lineHeightDp + 24.0f
    if (msg.image != null && msg.imgW > 0 && msg.imgH > 0) {
        height += widthDp * 0.72f * msg.imgH / msg.imgW
    }
    return height.coerceAtLeast(34.0f)
}

// Cached height is only valid for the same width; it is rescaled to the current font scale.
fun cachedHeightDp(msg: Ai.Msg, fontScale: Float, widthDp: Float): Float? {
    if (msg.heightDp <= 0.0f || msg.heightFontScale <= 0.0f) return null
    if (abs(msg.heightWidthDp - widthDp) > 1.0f) return null
    // 100dp measured at scale 1.0 becomes 130dp at 1.3.
    return msg.heightDp * (if (fontScale > 0.0f) fontScale / msg.heightFontScale else 1.0f)
}

/**
 * 滚动中的采样：记下上一次的偏移与时刻，两次之间移得够慢（每毫秒不超过 [MAX_PX_PER_MS] 像素）才揭晓，
 * 快速甩过去的一屏不逐条播。第一次采样没有速度可比，不揭晓。
 */
class ScrollSampler {
    private var lastY = 0
    private var lastMs = -1L

    fun sample(y: Int, nowMs: Long): Boolean {
        val prevY = lastY; val prevMs = lastMs
        lastY = y; lastMs = nowMs
        // 隔了好久的上一次采样是上一回滚动的，没有速度可比
        if (prevMs < 0 || nowMs <= prevMs || nowMs - prevMs > NEW_SCROLL_MS) return false
        return abs(y - prevY).toFloat() / (nowMs - prevMs) <= MAX_PX_PER_MS
    }

    private companion object {
        const val MAX_PX_PER_MS = 1.5f
        const val NEW_SCROLL_MS = 200L
    }
}
