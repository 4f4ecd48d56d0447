/*
 * Opens the home-screen bottom sheet on an upward drag that starts in the lower third of the area.
 * Every read uses the Initial pass and nothing is consumed, so child elements still receive the
 * same events.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * 首頁：於底部約 1/3 帶狀區域，自 Initial pass 觀察上滑以開啟底板。
 */
private suspend fun AwaitPointerEventScope.swipeHomeScreenSheet(sheet: MutableState<Boolean>) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // For a height of 900 px the band starts at y 600, so a touch-down at y 500 is ignored.
    val bottomThirdTop = size.height * 2f / 3f
    if (down.position.y < bottomThirdTop) {
        // 非底部三分之一觸發帶：略過並等本指放開。
        var rest: PointerEvent = awaitPointerEvent(PointerEventPass.Initial)
        // Waits out the rest of the ignored gesture, so the next call begins with a fresh
        // touch-down.
        while (rest.changes.isNotEmpty() && rest.changes.any { it.pressed }) {
            rest = awaitPointerEvent(PointerEventPass.Initial)
        }
        return
    }

    val slopPx = 56.dp.toPx()
    var acc = Offset.Zero
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        acc += ev.calculatePan()
        // Screen y grows downward, so an upward drag makes acc.y negative. It must go past -56 dp
        // and also outweigh the horizontal movement.
        val upPastSlop = acc.y < -slopPx
        val vertical = abs(acc.y) > abs(acc.x)
        if (upPastSlop && vertical) {
            sheet.value = true
            return
        }
        // If every finger lifts before the threshold is reached, the gesture ends without opening
        // the sheet.
        if (ev.changes.isEmpty() || ev.changes.none { it.pressed }) break
    }
}
