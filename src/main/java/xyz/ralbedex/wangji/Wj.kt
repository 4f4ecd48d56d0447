/*
 * Holds five theme colours in Compose state, so composables that read them redraw when set
 * replaces them. Palette arrays always use the order bg, ink, dim, cyan, gold. apply loads that
 * order from Prefs, and current exports it the same way.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// 可变配色：bg/ink/dim/cyan/gold 五色存在 Compose 状态里，换色即重绘。
// 色值以 ARGB 数组存取，经 Prefs 持久化。
object Wj {
    /**
     * Index order matches set, and the values equal the initial state colours.
     */
    private val DEFAULT = intArrayOf(
        0xFF05070B.toInt(), 0xFFEAF2FF.toInt(), 0xFF8FA3B8.toInt(),
        0xFF5FF2DA.toInt(), 0xFFF2C078.toInt(),
    )

    var bg by mutableStateOf(Color(0xFF05070B)); private set
    var ink by mutableStateOf(Color(0xFFEAF2FF)); private set
    var dim by mutableStateOf(Color(0xFF8FA3B8)); private set
    var cyan by mutableStateOf(Color(0xFF5FF2DA)); private set
    var gold by mutableStateOf(Color(0xFFF2C078)); private set

    fun set(colors: IntArray) {
        // Arrays shorter than five are ignored entirely; entries beyond the fifth are ignored.
        if (colors.size < 5) return
        bg = Color(colors[0]); ink = Color(colors[1]); dim = Color(colors[2])
        cyan = Color(colors[3]); gold = Color(colors[4])
    }

    /**
     * A null saved palette falls back to DEFAULT; nothing is written back to Prefs.
     */
    fun apply(ctx: Context) {
        set(Prefs.palette(ctx) ?: DEFAULT)
    }

    fun reset() = set(DEFAULT)

    fun current(): IntArray = intArrayOf(
        bg.toArgb(), ink.toArgb(), dim.toArgb(), cyan.toArgb(), gold.toArgb(),
    )

    /**
     * This returns the DEFAULT array itself, not a copy.
     */
    val defaults: IntArray get() = DEFAULT
}
