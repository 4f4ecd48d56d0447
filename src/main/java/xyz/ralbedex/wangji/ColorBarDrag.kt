/*
 * Turns one press-and-drag into fractions of the bar width w, clamped to 0..1, and consumes each
 * change it reports.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// 横向色条：点哪到哪、拖动连续调、放手时回调 onCommit。
suspend fun AwaitPointerEventScope.colorBarDrag(w: Float, onChange: (Float) -> Unit, onCommit: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // For example, w 200 and x 50 give 0.25; a touch past either end clamps.
    onChange((down.position.x / w).coerceIn(0f, 1f)); down.consume()
    while (true) {
        val ev = awaitPointerEvent()
        val c = ev.changes.firstOrNull() ?: break
        if (!c.pressed) break
        onChange((c.position.x / w).coerceIn(0f, 1f)); c.consume()
    }
    onCommit()
}
