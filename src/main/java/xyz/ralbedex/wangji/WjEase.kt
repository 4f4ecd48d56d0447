package xyz.ralbedex.wangji

import androidx.compose.animation.core.CubicBezierEasing

/** 运动曲线。 */
object WjEase {
    /** 快起、缓落停住，不过冲。 */
    val settle = CubicBezierEasing(0.16f, 0.9f, 0.24f, 1.0f)
    /** 平滑位移。 */
    val move = CubicBezierEasing(0.42f, 0.0f, 0.2f, 1.0f)
    /** 带一小段过冲。 */
    val snap = CubicBezierEasing(0.20f, 1.24f, 0.36f, 1.0f)
}
