/*
 * Runs one chat as a Compose screen: the message list and four maps keyed by message seq
 * (revealed, revealDone, fresh, heights) are remembered state that the effects, the list rows and
 * the send path all read and write. Effects load the chat, append stored messages the screen
 * lacks, reveal lines as they scroll into view, follow a streaming reply and save on leaving. A
 * send goes sendNow → deliver, which appends the user message, saves and calls the
 * self-referencing send lambda → onSend, which marks the screen busy and launches ChatReplyJob;
 * writeStream posts streamed text onto the main thread. While busy, sendNow parks the text as
 * pending in a slot above the composer. runTools carries out fetch, search and recall commands and
 * joins their results into one text block.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.ralbedex.wangji.Ai.Msg
import xyz.ralbedex.wangji.Img.Saved

internal const val MAX_TOOL_ROUNDS = 12

/**
 * A non-null previewMsgs puts the screen in preview mode: the list comes from it, nothing is
 * saved, and stored messages are never merged in. onClose, onHer, onNew and onList only reach the
 * header buttons, while onPlansChanged is handed to the reply job.
 */
@Composable
fun ChatScreen(
    chatId: String,
    onClose: () -> Unit,
    onList: () -> Unit,
    onNew: () -> Unit,
    onHer: () -> Unit,
    onPlansChanged: () -> Unit = {},
    previewMsgs: List<Ai.Msg>? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val fontScale = density.fontScale
    val configuration = LocalConfiguration.current
    // Usable text width in dp: the screen width minus 60, floored at 200. A 360 dp screen gives
    // 300; a 240 dp screen gives 180, which becomes 200. Cached heights are checked against this
    // value, and estimates are made from it.
    val widthDp = (configuration.screenWidthDp - 60f).coerceAtLeast(200f)
    // Used only to start the divider one full screen height below its place; it then slides up as
    // lineIn goes from 0 to 1.
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }

    // A message's index in this list is also its LazyColumn item index. The effects below depend
    // on that when they map visible items back to messages.
    val msgs = remember { mutableStateListOf<Ai.Msg>() }
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val attachedState = remember { mutableStateOf<Img.Saved?>(null) }
    var attached by attachedState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val pendingState = remember { mutableStateOf<String?>(null) }
    val pending by pendingState
    // The picture waiting with the pending text.
    val pendingPicState = remember { mutableStateOf<Img.Saved?>(null) }
    // Text and picture held back for a later round. It is only passed on to the reply job and the
    // pending-slot gesture handler.
    val queuedTextState = remember { mutableStateOf<Pair<String, Img.Saved?>?>(null) }
    // At most one line is expanded at a time; toggleExpanded switches it.
    val expandedSeqState = remember { mutableStateOf<Int?>(null) }
    var expandedSeq by expandedSeqState
    // Text of the message just sent, drawn as an overlay that rises and fades. sendNow clears it
    // once the FLY duration is over.
    val flyingState = remember { mutableStateOf<String?>(null) }
    val flying by flyingState
    // This is a plain flag shared by onSend, the pending gestures and the reply job, not Compose
    // state, so flipping it never triggers recomposition.
    val interrupted = remember { AtomicBoolean(false) }
    // Per-seq flags: revealed lets a line start showing, and revealDone marks its reveal as
    // finished. fresh marks user lines added by deliver in this session, and their heights are
    // never recorded.
    val revealed = remember { mutableStateMapOf<Int, Boolean>() }
    val revealDone = remember { mutableStateMapOf<Int, Boolean>() }
    val fresh = remember { mutableStateMapOf<Int, Boolean>() }
    // Heights reported by ChatLine, keyed by seq. persist writes them into the messages as
    // heightDp.
    val heights = remember { mutableStateMapOf<Int, Float>() }
    val listState = rememberLazyListState()
    val sampler = remember { ScrollSampler() }

    // Load the stored chat (or the preview), greeting when it is empty.
    LaunchedEffect(chatId, previewMsgs) {
        // All per-seq maps are cleared along with the list, so flags stored under one chat's seq
        // numbers cannot attach to another chat's messages that share a seq.
        msgs.clear()
        revealed.clear()
        revealDone.clear()
        fresh.clear()
        heights.clear()
        // The store is read even in preview mode, but the result is replaced when previewMsgs is
        // set.
        var loaded: List<Ai.Msg> = ChatStore.get(context, chatId)?.msgs ?: emptyList()
        if (previewMsgs != null) {
            loaded = ChatStore.normalize(previewMsgs)
        } else if (loaded.isEmpty()) {
            // The greeting takes seq 1. Because persist skips chats without a user message, a chat
            // holding only this greeting is never written.
            loaded = listOf(
                Ai.Msg(
                    "assistant",
                    "\u4f60\u6765\u5566\u3002\u4eca\u5929\u600e\u4e48\u6837\uff1f",
                    null,
                    1,
                    System.currentTimeMillis(),
                )
            )
        }
        msgs.addAll(loaded)
    }

    // 回到前台、手机任务收尾、一轮回话结束：写进这段对话的话（替你操作手机的结局、问候）接到后面。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { if (previewMsgs == null && !sending) takeStored(msgs, context, chatId) }
    // Keyed on the session-end counter and on sending, so it also reruns when sending drops back
    // to false after a reply. It does nothing while a reply is running.
    LaunchedEffect(PhoneSession.ended.intValue, sending) { if (previewMsgs == null && !sending) takeStored(msgs, context, chatId) }

    // A picked image goes through onPicked, which ignores it while pending text exists.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        onPicked(scope, pendingState, context, attachedState, uri)
    }

    // The lambda passes itself into onSend, and the same send is handed to the gesture and
    // submit handlers, so a finished reply or a queued text can start another round. The Ref lets
    // the lambda refer to itself before it is assigned.
    val send = Ref.ObjectRef<(() -> Unit)?>()
    // The Ref is not remembered, so each composition makes a new one with fresh captured values. A
    // reply job or handler keeps the Ref it was given.
    send.element = {
        onSend(
            msgs, interrupted, context, scope, sendingState, revealed, revealDone, fresh, chatId,
            onPlansChanged, send, previewMsgs, heights, fontScale, widthDp, queuedTextState,
            pendingState, pendingPicState,
        )
    }

    // Keyed on msgs.size, so the visible-index collector restarts whenever the message count
    // changes.
    LaunchedEffect(listState, msgs.size) {
        if (msgs.isEmpty()) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.index } }
            .collect(ChatScreenRevealCollector(listState, msgs, revealed))
    }

    LaunchedEffect(listState) {
        // Reveal runs while a slow scroll goes on, and once it comes to rest.
        snapshotFlow { listState.isScrollInProgress }
            .collect(ChatScreenScrollCollector(listState, msgs, revealed, sampler))
    }

    // Remembered per chat and kept outside the effect below, so each seq is marked seen at most
    // once even when that effect restarts.
    val seen = remember(chatId) { HashSet<Int>() }
    LaunchedEffect(listState, msgs.size, sending) {
        if (msgs.isEmpty()) return@LaunchedEffect
        // A line counts as read only after its bottom edge has risen 48 dp above the viewport end.
        // At density 2.75 that margin is 132 px: with the viewport ending at 2000, an item at
        // offset 1700 and size 200 ends at 1900, which is beyond 1868, so it is not yet marked.
        val edgePx = with(density) { 48.dp.toPx() }
        // The reply still being written is the last message only while sending. Skipping it keeps
        // it from being marked done mid-stream.
        val streamingSeq = if (sending) msgs.lastOrNull()?.seq else null
        snapshotFlow { listState.layoutInfo }.collect { info ->
            info.visibleItemsInfo.forEach { item ->
                val m = msgs.getOrNull(item.index) ?: return@forEach
                if (m.seq == streamingSeq) return@forEach
                if (item.offset + item.size <= info.viewportEndOffset - edgePx && seen.add(m.seq)) {
                    revealed[m.seq] = true
                    revealDone[m.seq] = true
                }
            }
        }
    }

    // Follow the streaming reply while the bottom is near.
    val lastLength = msgs.lastOrNull()?.content?.length ?: 0
    // Keyed on the last message's length, so every streamed chunk that lengthens it runs the check
    // again.
    LaunchedEffect(sending, msgs.size, lastLength) {
        if (!sending || msgs.isEmpty()) return@LaunchedEffect
        val layoutInfo = listState.layoutInfo
        val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        // The gap goes negative when the last visible item reaches past the viewport end. A gap of
        // -300 is below 180 dp, so the list follows.
        val gap = layoutInfo.viewportEndOffset - (last.offset + last.size)
        val follow = last.index >= msgs.lastIndex || gap < with(density) { 180.dp.toPx() }
        if (follow) {
            listState.scrollToItem(msgs.lastIndex)
        }
    }

    // Keep the last message in view when the keyboard opens.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    LaunchedEffect(imeVisible) {
        if (!imeVisible || msgs.isEmpty()) return@LaunchedEffect
        // Waits 120 ms so that layoutInfo shows the viewport after the keyboard inset has been
        // applied.
        delay(120)
        val layoutInfo = listState.layoutInfo
        val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val gap = layoutInfo.viewportEndOffset - (last.offset + last.size)
        if (last.index >= msgs.lastIndex || gap < with(density) { 160.dp.toPx() }) {
            listState.scrollToItem(msgs.lastIndex)
        }
    }

    // Reset per chat, so the jump to the bottom happens once per chat, on the first non-empty
    // list.
    var didInit by remember(chatId) { mutableStateOf(false) }
    LaunchedEffect(chatId, msgs.size) {
        if (msgs.isEmpty() || didInit) return@LaunchedEffect
        didInit = true
        listState.scrollToItem(msgs.lastIndex)
        revealVisible(listState, msgs, revealed)
        // The second jump after 80 ms catches lines whose estimated heights were replaced by
        // measured ones after revealVisible, which moves the bottom.
        delay(80)
        listState.scrollToItem(msgs.lastIndex)
    }

    // Keyed on chatId, so leaving the screen or switching to another chat saves the messages under
    // the chat they belong to, before the new chat's load clears them.
    DisposableEffect(chatId) {
        // onDispose keeps the previewMsgs, fontScale and widthDp of the composition that started
        // this effect, and those are what persist receives.
        onDispose {
            persist(previewMsgs, msgs, context, chatId, heights, fontScale, widthDp)
        }
    }

    // Drives the divider's slide-in, which begins after the ENTER delay.
    val lineIn = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(Motion.ms(Motion.ENTER).toLong())
        lineIn.animateTo(1f, Motion.spec(Motion.DIVIDER, WjEase.move))
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime))
        ) {
            ChatHeader(onClose, onHer, onNew, onList)

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(20.dp, 16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Items are keyed by seq, so seq must be unique in the list. deliver and addNote
                // take it from ChatStore.nextSeq over the current list.
                items(msgs.size, key = { msgs[it].seq }) { i ->
                    val m = msgs[i]
                    val isFresh = fresh[m.seq] == true
                    // Note cards count as done at once and are never animated.
                    val done = revealDone[m.seq] == true || m.role == "note"
                    val shown = done || revealed[m.seq] == true
                    // Unrevealed lines hold their expected height so scrolling stays stable.
                    val sizeModifier = if (shown) {
                        Modifier
                    } else {
                        // A stored height is used when cachedHeightDp returns one; otherwise an
                        // estimate from the text width is used.
                        val h = cachedHeightDp(m, fontScale, widthDp) ?: estimateHeightDp(m, widthDp, 23f)
                        Modifier.height(h.dp)
                    }
                    val expanded = expandedSeq == m.seq
                    ChatLine(
                        m,
                        shown,
                        done,
                        expanded,
                        { toggleExpanded(m, expandedSeqState) },
                        if (isFresh) null else { h: Float -> recordHeight(heights, m, h) },
                        { revealDone[m.seq] = true },
                        isFresh,
                        Modifier
                            .animateItem(tween(320), spring(0.9f, 400f), tween(240))
                            .then(sizeModifier),
                    )
                }
            }

            // The pending slot grows to 44 dp while held-back text exists and shrinks to 0 dp when
            // it is cleared.
            val slot by animateDpAsState(
                if (pending != null) 44.dp else 0.dp,
                tween(Motion.ms(Motion.SLOT), easing = WjEase.settle),
                label = "slot",
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(slot)
                    .clipToBounds()
                    .then(
                        if (pending == null) {
                            Modifier
                        } else {
                            // Keyed on pending, so the gesture handler starts over whenever the
                            // held-back text changes.
                            Modifier.pointerInput(
                                pending,
                                ChatScreenPointerHandler(
                                    interrupted, pendingState, pendingPicState, queuedTextState, msgs, revealed,
                                    revealDone, fresh, context, chatId, send, previewMsgs, heights,
                                    fontScale, widthDp, inputState, attachedState,
                                ),
                            )
                        }
                    )
            ) {
                pending?.let {
                    Text(
                        it,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                            .testTag("chat-pending"),
                        color = Wj.ink.copy(alpha = 0.6f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 22.sp,
                    )
                }
            }

            // Thin divider above the composer that slides up from below the screen.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .graphicsLayer { translationY = (1f - lineIn.value) * screenHeightPx }
                    .background(Color(0x22EAF2FF))
            )

            val attachedName = attached?.name
            // The thumbnail is decoded again only when the attached name changes, and that
            // decoding runs during composition.
            val preview = remember(attachedName) { attachedName?.let { Img.bitmap(context, it, 300) } }
            ChatComposer(
                input,
                { input = it },
                pending != null,
                preview,
                { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                { attached = null },
                {
                    sendNow(
                        keyboard, scope, inputState, attachedState, sendingState, pendingState,
                        pendingPicState, flyingState, msgs, revealed, revealDone, fresh, context, chatId,
                        send, previewMsgs, heights, fontScale, widthDp, density, listState,
                    )
                },
            )
        }

        // The overlay is drawn only while flying holds text. Its animation restarts for each new
        // text.
        flying?.let { text ->
            val flyAnim = remember(text) { Animatable(0f) }
            LaunchedEffect(text) {
                flyAnim.animateTo(1f, Motion.spec(Motion.FLY, WjEase.move))
            }
            Text(
                text,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 60.dp, bottom = 46.dp)
                    .graphicsLayer {
                        // The overlay rises 58 dp, the same distance sendNow scrolls the list, so
                        // the two move together.
                        translationY = -flyAnim.value * with(density) { 58.dp.toPx() }
                    },
                color = Wj.ink.copy(alpha = 1f - flyAnim.value),
                fontSize = 15.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 22.sp,
            )
        }
    }
}

/** 有 previewMsgs 时不存；有过 user 消息才落盘：记下的高度与字号、宽度写进各条，存档并记为上次对话。 */
internal fun persist(
    previewMsgs: List<Msg>?, msgs: SnapshotStateList<Msg>, ctx: Context, chatId: String,
    heights: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Float>,
    fontScale: Float, widthDp: Float,
) {
    // Preview chats are never written.
    if (previewMsgs != null) return
    // Chats with no user message, such as a lone greeting, are not saved or made the last chat.
    if (msgs.none { it.role == "user" }) return
    // Only messages with a recorded height get one, and they all get the same fontScale/widthDp;
    // the rest keep their stored values.
    val withH = msgs.map { m -> heights[m.seq]?.let { m.copy(heightDp = it, heightFontScale = fontScale, heightWidthDp = widthDp) } ?: m }
    // The chat is stamped with the time of saving, and its title comes from the merged list.
    ChatStore.save(ctx, Chat(chatId, ChatStore.titleOf(withH), System.currentTimeMillis(), withH))
    Prefs.setLastChat(ctx, chatId)
}

// 选了图且没有待发的话，才去载入
private fun onPicked(
    scope: CoroutineScope, pendingText: MutableState<String?>, ctx: Context, attachment: MutableState<Saved?>, uri: Uri?,
) {
    // Pictures are ignored while text is pending, so a pending round cannot pick up a new picture.
    if (uri != null && pendingText.value == null) {
        scope.launch { savePickedImage(ctx, uri, attachment) }
    }
}

/** note 是提醒卡：直接当一条消息加进列表，并标为已亮。 */
internal fun addNote(
    msgs: SnapshotStateList<Msg>, revealed: SnapshotStateMap<Int, Boolean>, revealDone: SnapshotStateMap<Int, Boolean>,
    content: String,
) {
    // The seq is taken from the current list, so the note gets a key no other line shares.
    val seq = ChatStore.nextSeq(msgs)
    msgs += Msg("note", content, seq = seq, ts = System.currentTimeMillis())
    revealed[seq] = true
    revealDone[seq] = true
}

/** 存档里有、屏上还没有的话接到后面，好让新编的 seq 不撞上它们。 */
internal fun takeStored(msgs: SnapshotStateList<Msg>, ctx: Context, chatId: String) {
    // Stored messages whose seq is already on screen are skipped. New ones are appended at the
    // end, whatever their seq order.
    val have = msgs.map { it.seq }.toSet()
    ChatStore.get(ctx, chatId)?.msgs?.filter { it.seq !in have }?.let { msgs.addAll(it) }
}

internal fun deliver(
    msgs: SnapshotStateList<Msg>, revealed: SnapshotStateMap<Int, Boolean>, revealDone: SnapshotStateMap<Int, Boolean>,
    fresh: SnapshotStateMap<Int, Boolean>, ctx: Context, chatId: String, sendRef: Ref.ObjectRef<(() -> Unit)?>, previewMsgs: List<Msg>?,
    heights: SnapshotStateMap<Int, Float>, fontScale: Float, widthDp: Float, text: String, pending: Saved?,
) {
    // Stored messages are merged before nextSeq is computed, so the new user seq is numbered after
    // them.
    if (previewMsgs == null) takeStored(msgs, ctx, chatId)
    val seq = ChatStore.nextSeq(msgs)
    msgs += Msg("user", text, pending?.name, seq, System.currentTimeMillis(), imgW = pending?.w ?: 0, imgH = pending?.h ?: 0)
    revealed[seq] = true
    revealDone[seq] = true
    // Only user lines from this path are marked fresh. That holds back their height recording and
    // tells ChatLine it was just sent.
    fresh[seq] = true
    // The context snapshot is computed over the list that already holds the new message, then
    // written back into that same last entry.
    msgs[msgs.lastIndex] = msgs.last().copy(ctx = Ai.liveContext(ctx, msgs, chatId))
    Prefs.setLastUserAt(ctx, System.currentTimeMillis())
    persist(previewMsgs, msgs, ctx, chatId, heights, fontScale, widthDp)
    // In ChatScreen the Ref is always filled before any handler can run, so this throw only fires
    // when deliver is called with an empty Ref.
    val runReply = sendRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property runReply has not been initialized")
    runReply()
}

internal fun onSend(
    msgs: SnapshotStateList<Msg>, interrupted: java.util.concurrent.atomic.AtomicBoolean, ctx: Context, scope: CoroutineScope, busy: MutableState<Boolean>,
    revealed: SnapshotStateMap<Int, Boolean>, revealDone: SnapshotStateMap<Int, Boolean>, fresh: SnapshotStateMap<Int, Boolean>, chatId: String,
    onPlansChanged: () -> Unit, sendRef: Ref.ObjectRef<(() -> Unit)?>, previewMsgs: List<Msg>?,
    heights: SnapshotStateMap<Int, Float>, fontScale: Float, widthDp: Float,
    queued: MutableState<Pair<String, Saved?>?>,
    pendingText: MutableState<String?>, pendingImage: MutableState<Saved?>,
) {
    // A round starts only when none is running and the chat has at least one user message.
    if (busy.value || msgs.none { it.role == "user" }) return
    busy.value = true
    interrupted.set(false)  // 新回合开场
    val thinkingOn = Prefs.thinkingEnabled(ctx)
    // The reply's seq is taken before the job starts, from the list as it stands.
    val seq = ChatStore.nextSeq(msgs)
    // A main-thread Handler, so writeStream can change the list from the job's thread.
    val handler = Handler(Looper.getMainLooper())
    // -1 means no stream message exists yet. writeStream, removeStream and keepHalf all skip an
    // index that is out of range.
    val streamIdx = Ref.IntRef()
    streamIdx.element = -1
    // Shared with the job and used by writeStream as its sealed flag: once set, later posted
    // writes are dropped.
    val stopped = Ref.BooleanRef()
    scope.launch {
        ChatReplyJob(
            msgs, seq, thinkingOn, streamIdx, revealed, revealDone, fresh, ctx, chatId, interrupted, stopped,
            onPlansChanged, sendRef, handler, busy, previewMsgs, heights, fontScale, widthDp,
            queued, pendingText, pendingImage,
        ).run()
    }
}

// 在主线程把流式内容写进第 idx 条；sealed 已置位或下标越界则不写
internal fun writeStream(
    handler: Handler, sealed: Ref.BooleanRef, idx: Ref.IntRef,
    msgs: SnapshotStateList<Msg>, thinkingOn: Boolean,
    text: String, thinking: String, tools: String,
) {
    // Each write replaces the whole entry with a copy, with content set to text followed by tools.
    // Writes are posted, so one queued before sealing still checks the flag when it runs.
    handler.post { if (!sealed.element) if (idx.element >= 0 && idx.element < msgs.size) msgs[idx.element] = msgs[idx.element].copy(content = text + tools, thinking = thinking, thinkingOn = thinkingOn) }
}

internal fun sendNow(
    keyboard: SoftwareKeyboardController?, scope: CoroutineScope,
    input: MutableState<String>, attachment: MutableState<Saved?>, busy: MutableState<Boolean>,
    pendingText: MutableState<String?>, pendingImage: MutableState<Saved?>, flying: MutableState<String?>,
    msgs: SnapshotStateList<Msg>, revealed: SnapshotStateMap<Int, Boolean>, revealDone: SnapshotStateMap<Int, Boolean>,
    fresh: SnapshotStateMap<Int, Boolean>, ctx: Context, chatId: String, sendRef: Ref.ObjectRef<(() -> Unit)?>,
    previewMsgs: List<Msg>?, heights: SnapshotStateMap<Int, Float>, fontScale: Float, widthDp: Float,
    density: Density, listState: LazyListState,
) {
    // Text alone, a picture alone or both can be sent. A picture with blank input goes out with
    // empty text.
    val text = input.value.trim()
    val saved = attachment.value
    // Whitespace-only input with no picture sends nothing and leaves the input as it was.
    if (text.isEmpty() && saved == null) return
    input.value = ""
    attachment.value = null
    // When idle, the message is delivered now and the overlay flies. When busy, it is held as
    // pending and the keyboard is hidden.
    if (!busy.value) {
        flying.value = text
        deliver(msgs, revealed, revealDone, fresh, ctx, chatId, sendRef, previewMsgs, heights, fontScale, widthDp, text, saved)
        scope.launch {
            val lift = with(density) { 58.dp.toPx() }
            val spec = tween<Float>(Motion.ms(Motion.FLY), easing = WjEase.move)
            // The list scroll runs in its own child coroutine, alongside the FLY-length delay that
            // clears the overlay.
            launch { listState.animateScrollBy(lift, spec) }
            delay(Motion.ms(Motion.FLY).toLong())
            flying.value = null
        }
        return
    }
    // 正忙：先存为待发
    pendingText.value = text
    // The pending picture is stored apart from the composer's attachment, which was cleared above.
    pendingImage.value = saved
    keyboard?.hide()
}

// 点同一条收起，点别的改亮那一条
private fun toggleExpanded(msg: Msg, expandedSeq: MutableState<Int?>) {
    // Tapping the expanded line sets null, which collapses it. Tapping any other line expands that
    // one.
    expandedSeq.value = if (expandedSeq.value != msg.seq) msg.seq else null
}

// 高度变化超过半像素才记
private fun recordHeight(heights: SnapshotStateMap<Int, Float>, msg: Msg, height: Float) {
    val old = heights[msg.seq]
    // With an old height of 120.3 and a new one of 120.7 the difference is 0.4, so nothing is
    // written. That keeps small layout jitter from changing the map.
    if (old == null || abs(old - height) > 0.5f) heights[msg.seq] = height
}

/** 把列表中可见的非 note 消息标为已亮。 */
internal fun revealVisible(state: LazyListState, msgs: List<Msg>, revealed: MutableMap<Int, Boolean>) {
    // Only revealed is set here. revealDone is left to ChatLine's finished callback, so each line
    // still plays its reveal.
    for (info in state.layoutInfo.visibleItemsInfo) {
        val m = msgs.getOrNull(info.index) ?: continue
        if (m.role == "note") continue
        revealed[m.seq] = true
    }
}

internal fun removeStream(idx: Int, msgs: MutableList<Msg>) {
    // An index of -1 or one past the end is ignored.
    if (idx >= 0 && idx < msgs.size) msgs.removeAt(idx)
}

/** 留下半截回复：正文与工具注都空则删掉，正文空时补上工具注。 */
internal fun keepHalf(idx: Int, msgs: MutableList<Msg>, thinking: String, thinkingOn: Boolean, toolNote: String) {
    if (idx < 0 || idx >= msgs.size) return
    // Example: blank content with toolNote "【查了：x】" keeps the line with that note as its content.
    // Blank content with a blank note removes the line.
    if (msgs[idx].content.isBlank() && toolNote.isBlank()) msgs.removeAt(idx) else {
        val m = msgs[idx]
        msgs[idx] = m.copy(content = m.content.ifBlank { toolNote }, thinking = thinking, thinkingOn = thinkingOn)
    }
}

/** 剥工具标签行（【查了：…】/【提醒：…】），留正文。 */
internal fun stripToolNotes(s: String): String =
    s.lines().filter { l -> val t = l.trim(); !t.startsWith("【查了：") && !t.startsWith("【提醒：") }.joinToString("\n").trim()

/** 工具动作单行摘要。 */
internal fun Actions.Cmd.brief(): String = args["q"]?.takeIf { it.isNotBlank() } ?: args["query"]?.takeIf { it.isNotBlank() } ?: args["url"].orEmpty()

@Composable
private fun ChatHeader(onClose: () -> Unit, onHer: () -> Unit, onNew: () -> Unit, onList: () -> Unit) {
    // The 18 dp spacer sets a minimum row height. The title sits between two weighted spacers,
    // with the new and list buttons to its right.
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.height(18.dp))
        Box(Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
            WjIconView(WjIcon.Back, Wj.dim, 20.dp)
        }
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.testTag("chat-her").wjPress(0.9f, onClick = onHer)
                .clip(CircleShape).padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(text = "她", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
        }
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(40.dp).testTag("chat-new").wjPress(onClick = onNew), contentAlignment = Alignment.Center) {
            WjIconView(WjIcon.Plus, Wj.dim, 18.dp)
        }
        Box(Modifier.size(40.dp).testTag("chat-list-entry").wjPress(onClick = onList), contentAlignment = Alignment.Center) {
            WjIconView(WjIcon.Menu, Wj.dim, 17.dp)
        }
    }
}

@Composable
private fun ProposalCard(text: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    val quote = Wj.dim
    Box(Modifier.padding(start = 28.dp, end = 38.dp, bottom = 12.dp)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Wj.ink.copy(alpha = 0.07f))
                .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)), RoundedCornerShape(8.dp))
                .drawBehind { drawRect(quote, size = Size(3.dp.toPx(), size.height)) }
                .padding(start = 16.dp, end = 14.dp, top = 13.dp, bottom = 14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                WjIconView(WjIcon.Plus, Wj.dim, 12.dp)
                Text("林知远提议建立新的回忆", color = Wj.dim, fontSize = 9.sp, letterSpacing = 1.6.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(text, color = Wj.dim, fontSize = 10.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(10.dp))
            Row(Modifier.border(BorderStroke(1.dp, Color.White.copy(alpha = 0.20f)), RoundedCornerShape(99.dp))) {
                Box(Modifier.weight(1f).testTag("chat-propose-decline")
                    .wjPress(onClick = onDecline).padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text("不要", color = Wj.dim, fontSize = 10.sp, letterSpacing = 1.3.sp)
                }
                Box(Modifier.width(1.dp).height(24.dp).align(Alignment.CenterVertically).background(Color.White.copy(alpha = 0.20f)))
                Box(Modifier.weight(1f).testTag("chat-propose-accept")
                    .wjPress(onClick = onAccept).padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text("去看看", color = Wj.dim, fontSize = 10.sp, letterSpacing = 1.3.sp)
                }
            }
        }
    }
}

@Composable
private fun DaySep(text: String) {
    val s = Wj.dim; val ink = Wj.dim.copy(alpha = 0.6f)
    Row(Modifier.fillMaxWidth().padding(vertical = 28.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, s))))
        Text(text, color = ink, fontSize = 10.sp, letterSpacing = 3.2.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 14.dp))
        Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(s, Color.Transparent))))
    }
}

// 面上那一条输入框。
@Composable
private fun ChatComposer(
    input: String,
    onInput: (String) -> Unit,
    locked: Boolean,
    preview: ImageBitmap?,
    onPick: () -> Unit,
    onClearPending: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
    ) {
        // 附的图、缩略预览贴在条上、还没送出、点叉清掉。
        if (preview != null) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.TopStart) {
                    Image(preview, null, Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop)
                    Box(Modifier.align(Alignment.TopEnd).size(20.dp).wjPress(0.85f) { onClearPending() }
                        .clip(CircleShape).background(Color(0xCC000000)),
                        contentAlignment = Alignment.Center) {
                        WjIconView(WjIcon.Close, Wj.ink, 9.dp)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start) {   // 图标输入框、左贴屏幕左、不集中右
        // 附图按钮、对方不在说就能点。
        Box(Modifier.size(40.dp).wjPress { if (!locked) onPick() },
            contentAlignment = Alignment.Center) {
            WjIconView(WjIcon.Image,
                Wj.dim.copy(alpha = if (locked) 0.3f else 1f), 19.dp)
        }
        BasicTextField(value = input, onValueChange = onInput, enabled = !locked,
            textStyle = TextStyle(color = Wj.ink, fontSize = 15.sp,
                fontWeight = FontWeight.Light, lineHeight = 22.sp),
            cursorBrush = SolidColor(Wj.cyan),
            modifier = Modifier.weight(1f).testTag("chat-input").padding(horizontal = 12.dp, vertical = 9.dp),
            maxLines = 5,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    if (input.isEmpty()) Text(if (locked) "等她说完" else "说点什么…",
                        color = Wj.dim.copy(alpha = 0.42f), fontSize = 15.sp,
                        fontWeight = FontWeight.Light)
                    inner()
                }
            })
        Box(Modifier.size(44.dp).testTag("chat-send").wjPress(0.85f) { onSend() },
            contentAlignment = Alignment.Center) {
            // 锁着也不消失、暗着、不抢位。
            WjIconView(WjIcon.Send, if (locked) Wj.dim.copy(alpha = 0.35f) else Wj.ink, 18.dp)
        }
        }
        Spacer(Modifier.height(2.dp))
    }
}

/** 动作的签名：名字 + 按键排序后的参数。*/
fun sig(c: Actions.Cmd) = "${c.name}|" + c.args.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }

/** 真去干活：读网页 / 上网查 / 翻旧账，结果拼成一段文字；没成就写一句说明。*/
suspend fun runTools(ctx: Context, cmds: List<Actions.Cmd>): String {
  val sb = StringBuilder()
  for (c in cmds) when (c.name) {
    "fetch_page" -> {
      val url = c.args["url"].orEmpty()
      // A failing fetch gives null through runCatching, and a short failure note is written in
      // place of the page.
      val text = runCatching { Web.fetch(ctx, url) }.getOrNull()
      sb.append("\n【读了：$url】\n").append(text ?: "（没读成）")
    }
    "search_web" -> {
      // The q argument wins, and query is used only when q is blank or missing.
      val q = c.args["q"].orEmpty().ifBlank { c.args["query"].orEmpty() }
      val hits = runCatching { Web.search(ctx, q) }.getOrNull()
      sb.append("\n【网上查：$q】\n").append(hits ?: "（没查成，可能没网）")
    }
    "recall" -> {
      val q = c.args["q"].orEmpty().ifBlank { c.args["query"].orEmpty() }
      // Recall is not wrapped in runCatching. A blank result is replaced with a note that the
      // diary held nothing related.
      val recall = Brain.recall(ctx, q)
      sb.append("\n【翻旧账：$q】\n").append(recall.ifBlank { "（日记里没有相关的事）" })
    }
  }
  // Each block starts with a newline, so the result starts with one too, unless no command matched
  // and it is empty.
  return sb.toString()
}
