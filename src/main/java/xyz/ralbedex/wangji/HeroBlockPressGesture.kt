/*
 * Detects a hold on the hero block: it marks the block pressed on touch-down, and if the finger
 * has not lifted within 800 ms, it plays long-press haptics and turns editing on.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.heroBlockPressGesture(
    haptic: HapticFeedback,
    onEditingChange: (Boolean) -> Unit,
    pressed: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    pressed.value = true
    // 800ms 內未放開即視為長按，進入編輯。
    val released = withTimeoutOrNull(800L) {
        do {
            val ev = awaitPointerEvent()
        } while (ev.changes.any { it.pressed })
        true
    } != null
    // Pressed is cleared in both cases, before the haptic and the callback run.
    pressed.value = false
    if (!released) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onEditingChange(true)
    }
}
