/*
 * Turns one touch gesture, from the first press until all pointers lift, into rotation and shape
 * changes on shared Compose state. Drags move yaw and pitch and update their smoothed angular
 * velocities, and at most one pinch per gesture advances the shape. Events are read on the Initial
 * pass, ahead of child handlers.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs
import kotlin.ranges.coerceIn

suspend fun AwaitPointerEventScope.wjGesture(
    pullUpBand: Boolean,
    dragging: MutableState<Boolean>,
    yaw: MutableFloatState, pitch: MutableFloatState,
    yawV: MutableFloatState, pitchV: MutableFloatState,
    shapeB: MutableIntState, shapeA: MutableIntState, morph: MutableFloatState
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // 页面模式：按下点落在底部 1/3 时不接管手势，留给列表滚动；否则转动模型。
    val pulling = pullUpBand && down.position.y > size.height * 2f / 3f
    dragging.value = !pulling
    var lastT = down.uptimeMillis
    var zoomDone = false
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val t = ev.changes.firstOrNull()?.uptimeMillis ?: lastT
        // Elapsed seconds are clamped to 0.001–0.05, so a zero gap cannot divide by zero and a
        // long pause cannot shrink the velocity; for example, 16 ms gives 0.016.
        val dt = ((t - lastT) / 1000f).coerceIn(0.001f, 0.05f)
        if (!pulling) {
            val pan = ev.calculatePan()
            val zoom = ev.calculateZoom()
            if (pan != Offset.Zero) {
                yaw.floatValue += pan.x * 0.007f
                // Pitch is clamped to ±1.1 while yaw is unbounded; each pixel turns 0.007, so a
                // 100 px drag turns 0.7.
                pitch.floatValue = (pitch.floatValue + pan.y * 0.007f).coerceIn(-1.1f, 1.1f)
                // 角速度：旧值与本帧瞬时速度平滑混合，并限制在 ±9 之内
                yawV.floatValue = (yawV.floatValue * 0.55f + pan.x * 0.007f / dt * 0.45f).coerceIn(-9f, 9f)
                pitchV.floatValue = (pitchV.floatValue * 0.55f + pan.y * 0.007f / dt * 0.45f).coerceIn(-9f, 9f)
            }
            if (!zoomDone && abs(zoom - 1f) > 0.12f) {  // 双指捏合切换形态（每次手势只切换一次）
                shapeA.value = shapeB.value
                // Pinching out steps shapeB forward by one and pinching in steps it by two, both
                // wrapped modulo SHAPES.
                shapeB.value = if (zoom > 1f) (shapeB.value + 1) % ShapeField.SHAPES else (shapeB.value + 2) % ShapeField.SHAPES
                morph.floatValue = 0f
                zoomDone = true
            }
        }
        lastT = t
        if (ev.changes.all { !it.pressed }) break
    }
    dragging.value = false
}
