/*
 * Bundles the chat screen's Compose state and helpers into a zero-argument callback that triggers
 * sendNow. The MutableState, SnapshotState and Ref holders are shared by reference, so each call
 * sees their current values. Plain values such as fontScale, widthDp, chatId and previewMsgs are
 * fixed when the object is built, so a new instance is needed for them to change.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the chat screen state into a no-argument callback. Each call passes every field unchanged
 * to sendNow.
 */
internal class ChatScreenSendAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val pendingSlot: MutableState<String?>,
    private val pendingSlotPic: MutableState<Img.Saved?>,
    private val flying: MutableState<String?>,
    private val input: MutableState<String>,
    private val pending: MutableState<Img.Saved?>,
    private val busy: MutableState<Boolean>,
    private val msgs: SnapshotStateList<Ai.Msg>,
    private val revealed: SnapshotStateMap<Int, Boolean>,
    private val revealDone: SnapshotStateMap<Int, Boolean>,
    private val fresh: SnapshotStateMap<Int, Boolean>,
    private val context: Context,
    private val chatId: String,
    private val runReply: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
    private val previewMsgs: List<Ai.Msg>?,
    private val heights: SnapshotStateMap<Int, Float>,
    private val fontScale: Float,
    private val widthDp: Float,
    private val density: Density,
    private val listState: LazyListState,
) : Function0<Any?> {
    /**
     * The argument order differs from the constructor: input, pending and busy come before
     * pendingSlot. Several parameters share a type (pendingSlot and flying, pending and
     * pendingSlotPic, revealed, revealDone and fresh), so swapped positions would still compile;
     * check sendNow's signature when editing.
     */
    override fun invoke(): Any? { return sendNow(keyboardController, scope, input, pending, busy, pendingSlot, pendingSlotPic, flying, msgs, revealed, revealDone, fresh, context, chatId, runReply, previewMsgs, heights, fontScale, widthDp, density, listState) }
}
