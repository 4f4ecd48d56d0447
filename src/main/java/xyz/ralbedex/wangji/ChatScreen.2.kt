package xyz.ralbedex.wangji

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.ralbedex.wangji.Ai.Msg
import xyz.ralbedex.wangji.Img.Saved

/** 有 guard 时不存；有过 user 消息才落盘：记下的高度与偏移写进各条，存档并记为上次对话。 */
internal fun persist(
    guard: List<Msg>?, msgs: SnapshotStateList<Msg>, ctx: Context, chatId: String,
    heights: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Float>,
    ox: Float, oy: Float,
) {
    if (guard != null) return
    if (msgs.none { it.role == "user" }) return
    // Only messages with a recorded height get one, and they all get the same ox/oy; the rest keep
    // their stored values.
    val withH = msgs.map { m -> heights[m.seq]?.let { m.copy(heightPx = it, offsetX = ox, offsetY = oy) } ?: m }
    ChatStore.save(ctx, Chat(chatId, ChatStore.titleOf(withH), System.currentTimeMillis(), withH))
    Prefs.setLastChat(ctx, chatId)
}

// 选了图且没有待发的话，才去载入
private fun onPicked(
    scope: CoroutineScope, pendingText: MutableState<String?>, ctx: Context, pendingImg: MutableState<Saved?>, uri: Uri?,
) {
    // A picked image is ignored while text is already waiting to be sent.
    if (uri != null && pendingText.value == null) {
        scope.launch { pickedImage(ctx, uri, pendingImg) }
    }
}

/** note 是提醒卡：直接当一条消息加进列表，并标为已亮。 */
internal fun addNote(
    msgs: SnapshotStateList<Msg>, revealed: SnapshotStateMap<Int, Boolean>, known: SnapshotStateMap<Int, Boolean>,
    content: String,
) {
    val seq = ChatStore.nextSeq(msgs)
    msgs += Msg("note", content, seq = seq, time = System.currentTimeMillis())
    revealed[seq] = true
    known[seq] = true
}

internal fun deliver(
    msgs: SnapshotStateList<Msg>, revealed: SnapshotStateMap<Int, Boolean>, known: SnapshotStateMap<Int, Boolean>,
    ready: SnapshotStateMap<Int, Boolean>, ctx: Context, chatId: String, sendRef: Ref.ObjectRef<(() -> Unit)?>, persistGuard: List<Msg>?,
    heights: SnapshotStateMap<Int, Float>, ox: Float, oy: Float, text: String, pending: Saved?,
) {
    val seq = ChatStore.nextSeq(msgs)
    msgs += Msg("user", text, pending?.name, seq, System.currentTimeMillis(), imgW = pending?.w ?: 0, imgH = pending?.h ?: 0)
    revealed[seq] = true
    known[seq] = true
    ready[seq] = true
    // The live context is built after the user message is added, so it sees that message, and it
    // is then stored on that same last entry.
    msgs[msgs.lastIndex] = msgs.last().copy(liveContext = Ai.liveContext(ctx, msgs, chatId))
    Prefs.setLastUserAt(ctx, System.currentTimeMillis())
    // The user message is saved before the reply starts, so it survives even if the reply fails.
    persist(persistGuard, msgs, ctx, chatId, heights, ox, oy)
    // The reply callback must already be set in sendRef, or this throws after the message has been
    // saved.
    val runReply = sendRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property runReply has not been initialized")
    runReply()
}

internal fun onSend(
    msgs: SnapshotStateList<Msg>, /*回合算盘*/turn: java.util.concurrent.atomic.AtomicBoolean, ctx: Context, scope: CoroutineScope, busy: MutableState<Boolean>,
    revealed: SnapshotStateMap<Int, Boolean>, known: SnapshotStateMap<Int, Boolean>, ready: SnapshotStateMap<Int, Boolean>, chatId: String,
    autoReply: () -> Unit, sendRef: Ref.ObjectRef<(() -> Unit)?>, persistGuard: List<Msg>?,
    heights: SnapshotStateMap<Int, Float>, ox: Float, oy: Float,
    pendingText: MutableState<String?>, pendingImage: MutableState<Saved?>,
    provokingRound: MutableState<Boolean>,
) {
    if (busy.value || msgs.none { it.role == "user" }) return
    busy.value = true
    // Clearing the flag at the start of each round lets writeStream apply updates again after an
    // earlier round set it.
    turn.set(false)  // 新回合开场，算盘归零
    val thinkingOn = Prefs.thinkingEnabled(ctx)
    val seq = ChatStore.nextSeq(msgs)
    val handler = Handler(Looper.getMainLooper())
    val streamIdx = Ref.IntRef()
    // -1 means no stream row yet, and writeStream and removeStream ignore it.
    streamIdx.element = -1
    val stopped = Ref.BooleanRef()
    scope.launch {
        sendTurn(
            msgs, seq, thinkingOn, streamIdx, revealed, known, ready, ctx, chatId, turn, stopped,
            autoReply, sendRef, handler, busy, persistGuard, heights, ox, oy,
            pendingText, pendingImage, provokingRound,
        )
    }
}

// 在主线程把流式内容写进第 idx 条；turn 已置位或下标越界则不写
internal fun writeStream(
    handler: Handler, turn: Ref.BooleanRef, idx: Ref.IntRef,
    msgs: SnapshotStateList<Msg>, thinking: Boolean,
    prefix: String, about: String, liveView: String,
) {
    // The flag and the index are read when the posted block runs, not when it is posted, so a
    // queued write is dropped if the flag was set or the row was removed in between.
    handler.post { if (!turn.element) if (idx.element >= 0 && idx.element < msgs.size) msgs[idx.element] = msgs[idx.element].copy(content = prefix + liveView, thinking = about, thinkingOn = thinking) }
}

private fun sendNow(
    keyboard: SoftwareKeyboardController?, scope: CoroutineScope,
    input: MutableState<String>, attachment: MutableState<Saved?>, busy: MutableState<Boolean>,
    pendingText: MutableState<String?>, pendingImage: MutableState<Saved?>, flying: MutableState<String?>,
    msgs: SnapshotStateList<Msg>, revealed: SnapshotStateMap<Int, Boolean>, known: SnapshotStateMap<Int, Boolean>,
    ready: SnapshotStateMap<Int, Boolean>, ctx: Context, chatId: String, sendRef: Ref.ObjectRef<(() -> Unit)?>,
    persistGuard: List<Msg>?, heights: SnapshotStateMap<Int, Float>, ox: Float, oy: Float,
    density: Density, listState: LazyListState,
) {
    val text = input.value.trim()
    val saved = attachment.value
    if (text.isEmpty() && saved == null) return
    input.value = ""
    attachment.value = null
    // When idle, the message is sent at once; when busy, it goes into the single pending slot and
    // replaces anything already waiting there.
    if (!busy.value) {
        flying.value = text
        deliver(msgs, revealed, known, ready, ctx, chatId, sendRef, persistGuard, heights, ox, oy, text, saved)
        scope.launch {
            val lift = with(density) { 58.dp.toPx() }
            val spec = tween<Float>(Motion.ms(520), easing = WjEase.move)
            // The scroll runs in its own child coroutine, so the delay below ends the flying state
            // at the same 520 ms mark.
            launch { listState.animateScrollBy(lift, spec) }
            delay(Motion.ms(520).toLong())
            flying.value = null
        }
        return
    }
    // 正忙：先存为待发
    pendingText.value = text
    pendingImage.value = saved
    keyboard?.hide()
}

// 点同一条收起，点别的改亮那一条
private fun toggleReveal(msg: Msg, revealedSeq: MutableState<Int?>) {
    revealedSeq.value = if (revealedSeq.value != msg.seq) msg.seq else null
}

// 高度变化超过半像素才记
private fun recordHeight(heights: SnapshotStateMap<Int, Float>, msg: Msg, height: Float) {
    val old = heights[msg.seq]
    // The first measurement is always kept, and later changes of 0.5 px or less are ignored, which
    // avoids constant map writes.
    if (old == null || abs(old - height) > 0.5f) heights[msg.seq] = height
}

/** 把列表中可见的非 note 消息标为已亮。 */
internal fun revealVisible(state: LazyListState, msgs: List<Msg>, revealed: MutableMap<Int, Boolean>) {
    for (info in state.layoutInfo.visibleItemsInfo) {
        // Visible indices with no matching message are skipped.
        val m = msgs.getOrNull(info.index) ?: continue
        if (m.role == "note") continue
        revealed[m.seq] = true
    }
}

internal fun removeStream(idx: Int, msgs: MutableList<Msg>) {
    if (idx >= 0 && idx < msgs.size) msgs.removeAt(idx)
}

/** 留下半截回复：正文与工具注都空则删掉，正文空时补上工具注。 */
internal fun keepHalf(idx: Int, msgs: MutableList<Msg>, thinking: String?, thinkingOn: Boolean, toolNote: String) {
    if (idx < 0 || idx >= msgs.size) return
    // With blank content and a blank tool note, the row is removed; with blank content and a note
    // such as "x", the content becomes "x".
    if (msgs[idx].content.isBlank() && toolNote.isBlank()) msgs.removeAt(idx) else {
        val m = msgs[idx]
        msgs[idx] = m.copy(content = m.content.ifBlank { toolNote }, thinking = thinking, thinkingOn = thinkingOn)
    }
}

/** 剥工具标签行（【查了：…】/【提醒：…】），留正文。 */
internal fun stripToolNotes(s: String): String =
    s.lines().filter { l -> val t = l.trim(); !t.startsWith("【查了：") && !t.startsWith("【提醒：") }.joinToString("\n").trim()

/** 工具动作单行摘要。 */
internal fun Actions.Cmd.brief(): String = (args["q"] as String?)?.takeIf { it.isNotBlank() } ?: (args["query"] as String?)?.takeIf { it.isNotBlank() } ?: (args["url"] as String?).orEmpty()
