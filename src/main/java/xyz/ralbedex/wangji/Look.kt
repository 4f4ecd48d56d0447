/*
 * Holds the background style in Compose state, so composables reading bgStyle redraw when it
 * changes. apply loads it from Prefs, set clamps it and saves it, and reset changes it only in
 * memory.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

/**
 * 界面外观：背景样式。
 */
object Look {
    const val PARTICLES = 0
    const val STILL = 1
    const val PLAIN = 2

    // Compose 可观察的状态：背景样式一改，界面立即跟着变。
    private val bgStyleState = mutableIntStateOf(PARTICLES)
    var bgStyle: Int
        get() = bgStyleState.intValue
        private set(v) { bgStyleState.intValue = v }

    /**
     * Out-of-range stored values are clamped, e.g. 7 becomes PLAIN.
     */
    fun apply(ctx: Context) { bgStyle = Prefs.bgStyle(ctx).coerceIn(PARTICLES, PLAIN) }

    fun set(ctx: Context, v: Int) {
        bgStyle = v.coerceIn(PARTICLES, PLAIN)
        Prefs.setBgStyle(ctx, bgStyle)
    }

    fun label(v: Int) = when (v) { STILL -> "静默"; PLAIN -> "纯黑"; else -> "粒子" }

    fun reset() { bgStyle = PARTICLES }
}
