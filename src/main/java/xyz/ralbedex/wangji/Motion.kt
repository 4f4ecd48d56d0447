/*
 * Holds the app-wide animation speed gear as Compose state, loads it from and saves it to Prefs,
 * and scales every base duration by the gear's factor.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 动效节奏：四档速度。
 * 全局乘一个系数，所有动画时长走 Motion.ms(基准)，不再各写各的魔法数。
 */
object Motion {
    enum class Gear(val label: String, val hint: String, val scale: Float) {
        Slow("慢", "1.8×", 1.8f), Steady("稳", "1.25×", 1.25f), Quick("快", "0.9×", 0.9f), Swift("疾", "0.62×", 0.62f);
        /**
         * of clamps a stored index, so -1 gives Slow and 9 gives Swift; Prefs keeps the ordinal,
         * so the declaration order must stay fixed.
         */
        companion object { val all get() = values().toList(); fun of(i: Int) = all[i.coerceIn(0, all.lastIndex)] }
    }

    // 各层基准时长（ms）。
    const val PAGE_FADE = 420
    const val SLOT = 360
    const val ENTER = 260
    const val SCAN = 620
    const val LINE = 520
    const val DIVIDER = 760
    const val FLY = 520
    // 长文展开的基准时长。
    const val TEXT = 900

    /**
     * Compose state, so anything that reads gear during composition recomposes when it changes.
     */
    private var gearState by mutableStateOf(Gear.Steady)
    val gear get() = gearState
    fun apply(ctx: Context) { gearState = Gear.of(Prefs.motionGear(ctx)) }
    // 切换档位并存入 Prefs。
    fun set(ctx: Context, g: Gear) { gearState = g; Prefs.setMotionGear(ctx, g.ordinal) }
    // 基准时长 × 当前档系数 → int，最少 120。所有动画统一走这里。
    fun ms(base: Int) = (base * gear.scale).toInt().coerceAtLeast(120)
    // 统一 easing 入口：时长按档位缩放，曲线默认走 WjEase.settle。
    fun spec(base: Int, easing: Easing = WjEase.settle): TweenSpec<Float> = tween(ms(base), easing = easing)
    fun reset() { gearState = Gear.Steady }
}
