package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 待发槽的纵向拖动:上滑超过 24dp=中断并立刻投递,下滑超过 24dp=撤回到输入框继续编辑。
 * 拖动时消费触点;此处只管 pendingSlot/pendingSlotPic 的搬运,投递交给 deliver。
 */
internal class ChatScreenPointerHandler(
    private val interrupted: AtomicBoolean,
    private val pendingSlot: MutableState<String?>,
    private val pendingSlotPic: MutableState<Img.Saved?>,
    private val queued: MutableState<Pair<String, Img.Saved?>?>,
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
    private val input: MutableState<String>,
    private val pending: MutableState<Img.Saved?>,
) : PointerInputEventHandler {
    /** 累计拖动距离超过阈值时:上滑=中断并投递,下滑=撤回到输入框 */
    override suspend fun PointerInputScope.invoke() { var totalY = 0f; detectVerticalDragGestures(onDragStart = { totalY = 0f }, onDragEnd = { totalY = 0f }, onDragCancel = { totalY = 0f }) { change, dragAmount -> change.consume(); totalY += dragAmount; val threshold = 24.dp.toPx(); if (totalY < -threshold) { val s = pendingSlot.value ?: return@detectVerticalDragGestures; val sp = pendingSlotPic.value; pendingSlot.value = null; pendingSlotPic.value = null; queued.value = s to sp; interrupted.set(true); deliver(msgs, revealed, revealDone, fresh, context, chatId, runReply, previewMsgs, heights, fontScale, widthDp, s, sp) } else if (totalY > threshold) { val s = pendingSlot.value ?: return@detectVerticalDragGestures; input.value = s; pending.value = pendingSlotPic.value; pendingSlot.value = null; pendingSlotPic.value = null } } }
}
