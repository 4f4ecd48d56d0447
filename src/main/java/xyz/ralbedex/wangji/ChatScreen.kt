package xyz.ralbedex.wangji

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private const val MAX_TOOL_ROUNDS = 12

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
    // For example, a 360dp screen gives 300dp and a 240dp screen is raised to the 200dp floor.
    val widthDp = (configuration.screenWidthDp - 60f).coerceAtLeast(200f)
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }

    val msgs = remember { mutableStateListOf<Ai.Msg>() }
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val attachedState = remember { mutableStateOf<Img.Saved?>(null) }
    var attached by attachedState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val pendingState = remember { mutableStateOf<String?>(null) }
    val pending by pendingState
    val queuedTextState = remember { mutableStateOf<String?>(null) }
    val expandedSeqState = remember { mutableStateOf<Int?>(null) }
    var expandedSeq by expandedSeqState
    val flyingState = remember { mutableStateOf<String?>(null) }
    val flying by flyingState
    val replyJobState = remember { mutableStateOf<Job?>(null) }
    // This is a plain flag shared by runReply, the pending gestures and submitInput, not Compose
    // state, so flipping it never triggers recomposition.
    val busy = remember { AtomicBoolean(false) }
    val revealed = remember { mutableStateMapOf<Int, Boolean>() }
    val revealDone = remember { mutableStateMapOf<Int, Boolean>() }
    val fresh = remember { mutableStateMapOf<Int, Boolean>() }
    val heights = remember { mutableStateMapOf<Int, Float>() }
    val listState = rememberLazyListState()
    val sampler = remember { ScrollSampler() }

    // Load the stored chat (or the preview), greeting when it is empty.
    LaunchedEffect(chatId, previewMsgs) {
        // Reveal, fresh and height maps are keyed by seq, so they are cleared together with the
        // messages when the chat changes.
        msgs.clear()
        revealed.clear()
        revealDone.clear()
        fresh.clear()
        heights.clear()
        var loaded: List<Ai.Msg> = ChatStore.get(context, chatId)?.msgs ?: emptyList()
        if (previewMsgs != null) {
            // Preview messages replace the stored ones and never receive the greeting.
            loaded = ChatStore.normalize(previewMsgs)
        } else if (loaded.isEmpty()) {
            // The greeting gets seq 1 and appears only for a stored chat with no messages.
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

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        importPickedImage(scope, pendingState, context, attachedState, uri)
    }

    // The lambda passes itself into runReply, and the same send is handed to the gesture and
    // submit handlers, so a finished reply or a queued text can start another round. lateinit lets
    // the lambda refer to itself before it is assigned.
    lateinit var send: () -> Unit
    send = {
        runReply(
            msgs, busy, context, scope, sendingState, revealed, revealDone, fresh, chatId,
            onPlansChanged, send, previewMsgs, heights, fontScale, widthDp, replyJobState,
            pendingState, queuedTextState,
        )
    }

    // Reveal runs whenever the set of visible indices changes.
    LaunchedEffect(listState, msgs.size) {
        if (msgs.isEmpty()) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.index } }
            .collect { revealVisible(listState, msgs, revealed) }
    }

    LaunchedEffect(listState) {
        // Reveal also runs once a scroll comes to rest.
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling ->
                if (!scrolling) revealVisible(listState, msgs, revealed)
            }
    }

    // remember(chatId) gives each chat a fresh set. seen.add returns false for a seq already
    // recorded, so each message is marked revealed at most once per chat.
    val seen = remember(chatId) { HashSet<Int>() }
    LaunchedEffect(listState, msgs.size, sending) {
        if (msgs.isEmpty()) return@LaunchedEffect
        val edgePx = with(density) { 48.dp.toPx() }
        val streamingSeq = if (sending) msgs.lastOrNull()?.seq else null
        snapshotFlow { listState.layoutInfo }.collect { info ->
            info.visibleItemsInfo.forEach { item ->
                val m = msgs.getOrNull(item.index) ?: return@forEach
                // The message still streaming is skipped so it is not marked done while its
                // content keeps growing.
                if (m.seq == streamingSeq) return@forEach
                // The item's bottom must sit at least 48dp above the viewport end. At density
                // 2.625 that is 126px, so with viewportEndOffset 2000 the bottom must be at or
                // above 1874.
                if (item.offset + item.size <= info.viewportEndOffset - edgePx && seen.add(m.seq)) {
                    revealed[m.seq] = true
                    revealDone[m.seq] = true
                }
            }
        }
    }

    // Follow the streaming reply while the bottom is near.
    val lastLength = msgs.lastOrNull()?.content?.length ?: 0
    // lastLength is a key, so every growth of the streamed text reruns the follow check.
    LaunchedEffect(sending, msgs.size, lastLength) {
        if (!sending || msgs.isEmpty()) return@LaunchedEffect
        val layoutInfo = listState.layoutInfo
        val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val gap = layoutInfo.viewportEndOffset - (last.offset + last.size)
        // Follow when the last message is already visible or the bottom gap is under 180dp; a
        // reader scrolled further up is left in place.
        val follow = last.index >= msgs.lastIndex || gap < with(density) { 180.dp.toPx() }
        if (follow) {
            listState.scrollToItem(msgs.lastIndex)
        }
    }

    // Keep the last message in view when the keyboard opens.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    LaunchedEffect(imeVisible) {
        if (!imeVisible || msgs.isEmpty()) return@LaunchedEffect
        // Layout is read 120 ms after the keyboard inset appears, not on the first frame it shows.
        delay(120)
        val layoutInfo = listState.layoutInfo
        val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val gap = layoutInfo.viewportEndOffset - (last.offset + last.size)
        if (last.index >= msgs.lastIndex || gap < with(density) { 160.dp.toPx() }) {
            listState.scrollToItem(msgs.lastIndex)
        }
    }

    // Reset per chat, so the initial jump to the bottom happens once for each chat and not on
    // every new message.
    var didInit by remember(chatId) { mutableStateOf(false) }
    LaunchedEffect(chatId, msgs.size) {
        if (msgs.isEmpty() || didInit) return@LaunchedEffect
        didInit = true
        listState.scrollToItem(msgs.lastIndex)
        revealVisible(listState, msgs, revealed)
        delay(80)
        // Revealing switches lines from a fixed estimated height to their natural height, which
        // can shift the bottom, so the jump is repeated after 80 ms.
        listState.scrollToItem(msgs.lastIndex)
    }

    // Keyed on Unit, so the effect is created once. onDispose saves with the chatId, previewMsgs,
    // fontScale and widthDp captured at that first composition.
    DisposableEffect(Unit) {
        onDispose {
            saveOnLeave(previewMsgs, msgs, context, chatId, heights, fontScale, widthDp)
        }
    }

    val lineIn = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(Motion.ms(260).toLong())
        lineIn.animateTo(1f, Motion.spec(760, WjEase.move))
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
                // seq is the item key, so it must be unique within msgs; LazyColumn rejects
                // duplicate keys.
                items(msgs.size, key = { msgs[it].seq }) { i ->
                    val m = msgs[i]
                    val isFresh = fresh[m.seq] == true
                    // Notes count as done, so they never wait for a reveal.
                    val done = revealDone[m.seq] == true || m.role == "note"
                    val shown = done || revealed[m.seq] == true
                    // Unrevealed lines hold their expected height so scrolling stays stable.
                    val sizeModifier = if (shown) {
                        Modifier
                    } else {
                        // A cached measured height is preferred, with an estimate as the fallback.
                        val h = cachedHeightDp(m, fontScale, widthDp) ?: estimateHeightDp(m, widthDp, 23f)
                        Modifier.height(h.dp)
                    }
                    val expanded = expandedSeq == m.seq
                    ChatLine(
                        m,
                        shown,
                        done,
                        expanded,
                        { expandedSeq = if (expandedSeq == m.seq) null else m.seq },
                        if (isFresh) null else { h: Float -> heights[m.seq] = h },
                        { revealDone[m.seq] = true },
                        isFresh,
                        Modifier
                            .animateItem(tween(320), spring(0.9f, 400f), tween(240))
                            .then(sizeModifier),
                    )
                }
            }

            val slot by animateDpAsState(
                if (pending != null) 44.dp else 0.dp,
                tween(Motion.ms(360), easing = WjEase.settle),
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
                            // Keyed on pending, so the gesture handler restarts whenever the
                            // pending text changes.
                            Modifier.pointerInput(pending) {
                                handlePendingGestures(
                                    busy, pendingState, queuedTextState, replyJobState, msgs, revealed,
                                    revealDone, fresh, context, chatId, send, previewMsgs, heights,
                                    fontScale, widthDp, inputState, attachedState,
                                )
                            }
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

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .graphicsLayer { translationY = (1f - lineIn.value) * screenHeightPx }
                    .background(Color(0x22EAF2FF))
            )

            val attachedName = attached?.name
            // The 300-sized preview bitmap is decoded again only when the attached name changes.
            val preview = remember(attachedName) { attachedName?.let { Img.bitmap(context, it, 300) } }
            ChatComposer(
                input,
                { input = it },
                pending != null,
                preview,
                { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                { attached = null },
                {
                    submitInput(
                        keyboard, scope, inputState, attachedState, sendingState, pendingState,
                        queuedTextState, flyingState, msgs, revealed, revealDone, fresh, context, chatId,
                        send, previewMsgs, heights, fontScale, widthDp, density, listState,
                    )
                },
            )
        }

        flying?.let { text ->
            val flyAnim = remember(text) { Animatable(0f) }
            LaunchedEffect(text) {
                flyAnim.animateTo(1f, Motion.spec(520, WjEase.move))
            }
            Text(
                text,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 60.dp, bottom = 46.dp)
                    .graphicsLayer {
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
