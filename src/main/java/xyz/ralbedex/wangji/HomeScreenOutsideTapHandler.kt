/*
 * Ends hero editing when a touch lands outside the hero's recorded bounds. The editing and
 * heroRect state is shared with the caller. An outside touch-down calls stopHomeScreenEditing,
 * which saves the title and subtitle through Prefs, sets editing to false, clears focus and hides
 * the keyboard.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * 編輯中，於錨點區域外輕點即結束編輯；僅在 Initial pass 觀察，不 consume，
 * 讓事件繼續往下傳。
 */
private class HomeScreenOutsideTapHandler(
    private val editing: MutableState<Boolean>,
    private val heroRect: MutableState<Rect?>,
    private val context: Context,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val heroTitle: MutableState<String>,
    private val heroSub: MutableState<String>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Editing is checked only once, when the handler starts. If it is false at that moment, no
        // gestures are watched at all.
        if (!editing.value) return
        awaitEachGesture {
            val downEv = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val rect = heroRect.value
            // A null rect counts as outside, so any tap ends editing while the hero bounds are
            // unknown.
            val insideHero = rect?.contains(downEv.position) == true
            if (!insideHero) {
                stopHomeScreenEditing(
                    context = context,
                    focusManager = focusManager,
                    keyboard = keyboard,
                    editing = editing,
                    heroTitle = heroTitle,
                    heroSub = heroSub,
                )
            }
        }
    }
}

/**
 * 结束首页 hero 的编辑：存下标题与副标，清焦点、收键盘；不在编辑时什么也不做。
 */
private fun stopHomeScreenEditing(
    context: Context,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    editing: MutableState<Boolean>,
    heroTitle: MutableState<String>,
    heroSub: MutableState<String>,
) {
    // This guard lets outside taps keep arriving after editing has ended. The loop still runs, but
    // those later taps save nothing again.
    if (editing.value) {
        Prefs.setHeroTitle(context, heroTitle.value)
        Prefs.setHeroSub(context, heroSub.value)
        editing.value = false
        focusManager.clearFocus()
        keyboard?.hide()
    }
}
