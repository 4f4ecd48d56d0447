/*
 * Starts the app and runs its home navigation. onCreate runs its setup steps in order: alarm
 * rescheduling, memory migration, background refresh and consolidation, and a delayed wake-up
 * check. It then applies stored look and motion settings and sets WangjiApp as content. WangjiApp
 * keeps the current screen, the chat id and cached plan and chat lists in remembered state. It
 * swaps pages through an animated transition and reloads those lists from the stores on resume and
 * after callbacks that may have changed them. HomeScreen adds a permission hint, an editable hero
 * or the plan list, a floating create button and a reminders sheet opened by a leftward swipe.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the system bars, which is why the screens below apply
        // systemBarsPadding, navigationBarsPadding and imePadding themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        Crash.install(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
        // 闹钟调度与备忘录迁移：任何一步出错都不能让启动崩溃，一律 runCatching 兜底。
        runCatching { Scheduler.rescheduleAll(this) }
        runCatching { Memory.migrate(this) }
        Greeter.ensure(this)
        // The scope is not bound to the activity, so the refresh outlives it; it holds only the
        // application context.
        CoroutineScope(Dispatchers.IO).launch { PromptFeed.refresh(applicationContext) }
        // Only scheduling is guarded here; the due check below decides whether a consolidation
        // pass also runs right now.
        runCatching { Consolidate.schedule(this) }
        if (Consolidate.due(this)) {   // 到期则在后台跑一遍整理
            // The coroutine captures only the application context, not the activity.
            val app = applicationContext
            // runCatching keeps a failing consolidation from surfacing as an uncaught exception in
            // this unsupervised IO scope.
            CoroutineScope(Dispatchers.IO).launch { runCatching { Consolidate.run(app) } }
        }
        // 稍后再请求一次保活。
        Handler(Looper.getMainLooper()).postDelayed({ Perms.ensureWakeUp(this) }, 1200)
        // A missing intent or a missing extra reads as false, so a plain launch starts on Home.
        val wantChat = intent?.getBooleanExtra("chat", false) == true
        // These run before setContent so the first composition already sees the stored settings;
        // Motion.apply, for example, loads the gear from Prefs.
        Wj.apply(this); Motion.apply(this); Look.apply(this)
        setContent {
            // startChat is read inside remember in WangjiApp, so it picks only the initial screen.
            WangjiApp(startChat = wantChat)
        }
    }

    // Activity 已存在时带 chat 标志进来 → 走 onNewIntent，直接切到聊天。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see these extras rather than the
        // launch ones.
        this.intent = intent
        // An intent without the chat flag leaves the current content untouched.
        if (intent.getBooleanExtra("chat", false)) setContent { WangjiApp(startChat = true) }
    }
}


// 应用内的各个页面
enum class Screen { Home, Composer, Plan, Chat, Chats, Settings, History, Palette, Ledger, Her, Memo }

/**
 * All navigation state lives here. Switching screens is just an assignment to screen. Each page
 * gets callbacks that set screen and, where the page may have written to a store, reload the
 * cached lists, because these lists are only snapshots taken by Store.pending and ChatStore.all.
 */
@Composable
fun WangjiApp(startChat: Boolean = false) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(if (startChat) Screen.Chat else Screen.Home) }
    // Falls back to a fresh id when no chat is stored, so the Chat page always has an id to open.
    var chatId by remember { mutableStateOf(ChatStore.recent(context)?.id ?: ChatStore.newId()) }
    var chats by remember { mutableStateOf(ChatStore.all(context)) }
    // pending and chats are snapshots; every path that can change plans or chats reloads them
    // explicitly.
    var pending by remember { mutableStateOf(Store.pending(context)) }
    // Stays empty until a plan card or sheet entry is opened; the Plan page reads it.
    var selectedId by remember { mutableStateOf("") }
    // Set by the Her page just before switching to Memo.
    var memoPath by remember { mutableStateOf("") }
    // 相遇感那行
    var meet by remember { mutableStateOf(Encounter.line(context)) }
    // 撞一下上下文拿新 line
    LaunchedEffect(Unit) { Encounter.maybe(context) { meet = it } }

    // Reloads after the user returns from other apps or from background work. The observer also
    // receives ON_RESUME when it is first added to an already resumed lifecycle, so at start this
    // overlaps the LaunchedEffect above.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        pending = Store.pending(context); chats = ChatStore.all(context)
        meet = Encounter.line(context)
        Encounter.maybe(context) { meet = it }    // 再撞一下上下文拿新 line
    }

    // Disabled on Home, so back leaves the activity there. Sub-pages step to their parent: Memo
    // goes to Her, Her to Chat, and History, Palette and Ledger to Settings. Plan, Composer, Chat,
    // Chats and Settings go straight to Home.
    BackHandler(enabled = screen != Screen.Home) {
        screen = when (screen) {
            Screen.Her -> Screen.Chat
            Screen.Memo -> Screen.Her          // 她的画像里钻进单条记忆 → 退回她的画像
            Screen.History, Screen.Palette, Screen.Ledger -> Screen.Settings
            else -> Screen.Home                // 对话直接返回首页
        }
    }

    // Always re-reads the newest chat instead of keeping chatId, so Home opens the latest
    // conversation, or a new id when none exists.
    val openChat: () -> Unit = {
        val latest = ChatStore.recent(context)
        chatId = latest?.id ?: ChatStore.newId()
        screen = Screen.Chat
    }
    // Stars are drawn only behind Home.
    WjBackground(showStars = screen == Screen.Home) {
        // Transitions with Composer or Palette on either side move vertically: the new page rises
        // from its full height below while the old one drops by a third. All others slide
        // sideways, with the new page entering from a third of the width to the right and the old
        // one drifting left by a fifth. The spring is not scaled by the motion gear, but the fade
        // is: Motion.spec(PAGE_FADE) under Steady gives 420 × 1.25 = 525 ms.
        AnimatedContent(
            targetState = screen,
            transitionSpec = {
                val vertical = initialState == Screen.Composer || targetState == Screen.Composer ||
                    initialState == Screen.Palette || targetState == Screen.Palette
                val spring = spring<IntOffset>(dampingRatio = 0.78f, stiffness = 360f)
                val fade = Motion.spec(Motion.PAGE_FADE)
                if (vertical) {
                    (slideInVertically(spring) { it } + fadeIn(fade)) togetherWith
                        (slideOutVertically(spring) { it / 3 } + fadeOut(fade))
                } else {
                    (slideInHorizontally(spring) { it / 3 } + fadeIn(fade)) togetherWith
                        (slideOutHorizontally(spring) { -it / 5 } + fadeOut(fade))
                }
            },
            label = "screen",
        ) { target ->
            when (target) {
                // The first callback only closes; the second reloads pending plans before going
                // Home.
                Screen.Composer -> ComposerScreen({ screen = Screen.Home }, { pending = Store.pending(context); screen = Screen.Home })
                // The third callback reloads pending plans but stays on the Plan page.
                Screen.Plan -> PlanScreen(selectedId, { screen = Screen.Home }, { pending = Store.pending(context) })
                // onClose and onList reload the chat list because the conversation may have been
                // created or changed here; onNew keeps screen on Chat and only changes chatId.
                Screen.Chat -> ChatScreen(
                    chatId = chatId,
                    onClose = { chats = ChatStore.all(context); screen = Screen.Home },
                    onList = { chats = ChatStore.all(context); screen = Screen.Chats },
                    onNew = { chatId = ChatStore.newId(); screen = Screen.Chat },
                    onHer = { screen = Screen.Her },
                    onPlansChanged = { pending = Store.pending(context) },
                )
                // Deleting the chat that chatId points to swaps in a fresh id, so a later return
                // to Chat never reopens a deleted conversation; onNew reloads the list before
                // opening.
                Screen.Chats -> ChatListScreen(
                    chats = chats,
                    onOpen = { id -> chatId = id; screen = Screen.Chat },
                    onNew = { chatId = ChatStore.newId(); chats = ChatStore.all(context); screen = Screen.Chat },
                    onDelete = { id -> ChatStore.delete(context, id); chats = ChatStore.all(context); if (chatId == id) chatId = ChatStore.newId() },
                    onClose = { screen = Screen.Home },
                )
                // Callbacks are positional: close first, then History, Palette and Ledger.
                Screen.Settings -> SettingsScreen(
                    { screen = Screen.Home },
                    { screen = Screen.History },
                    { screen = Screen.Palette },
                    { screen = Screen.Ledger },
                )
                Screen.History -> HistoryScreen({ screen = Screen.Settings })
                Screen.Palette -> PaletteScreen({ screen = Screen.Settings })
                Screen.Ledger -> LedgerScreen({ screen = Screen.Settings })
                // memoPath is set before the switch, so MemoryDetailScreen composes with the
                // chosen path.
                Screen.Her -> HerScreen(
                    onClose = { screen = Screen.Chat },
                    onOpenMemo = { path -> memoPath = path; screen = Screen.Memo },
                )
                Screen.Memo -> MemoryDetailScreen(path = memoPath, onClose = { screen = Screen.Her })
                // Deleting cancels the plan's schedule first. It then marks the plan removed with
                // a closing timestamp instead of dropping the record, and finally reloads pending
                // so the card disappears.
                Screen.Home -> HomeScreen(
                    plans = pending,
                    meetLine = meet,
                    onSettings = { screen = Screen.Settings },
                    onComposer = { screen = Screen.Composer },
                    onChat = { openChat() },
                    onOpen = { plan -> selectedId = plan.id; screen = Screen.Plan },
                    onDelete = { plan ->
                        Scheduler.cancel(context, plan.id)
                        Store.update(context, plan.copy(status = "removed", closedAt = System.currentTimeMillis()))
                        pending = Store.pending(context)
                    },
                )
            }
        }
    }
}

// 首页"持久对话"小圈：一个呼吸的霓虹环
@Composable
fun ChatOrb(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // p breathes between 0.35 and 1 over 2600 ms each way; this duration does not go through
    // Motion, so the gear leaves it unchanged.
    val t = rememberInfiniteTransition(label = "chat")
    val p by t.animateFloat(
        0.35f, 1f,
        infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "p",
    )
    Box(
        modifier
            .size(46.dp)
            .testTag("chat-orb")
            .wjPress(scaleDown = 0.82f, onClick = onClick)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(46.dp)) {
            val c = Wj.cyan
            // Three layers grow with p. The halo alpha runs from 0.088 to 0.14. The ring alpha
            // runs from 0.325 to 0.52, with a radius of 0.2775 to 0.31 of the width, about 12.8 to
            // 14.3 dp on 46 dp. The centre dot alpha runs from 0.69 to 0.95 at a fixed 4.6 dp
            // radius.
            drawCircle(c.copy(alpha = 0.06f + p * 0.08f), radius = size.minDimension * 0.5f)
            drawCircle(
                c.copy(alpha = 0.22f + p * 0.3f),
                radius = size.minDimension * (0.26f + p * 0.05f),
                style = Stroke(width = 1.2f),
            )
            drawCircle(Wj.ink.copy(alpha = 0.55f + p * 0.4f), radius = size.minDimension * 0.1f)
        }
    }
}

/**
 * An outer Box stacks the padded content column, the floating create button and the reminders
 * sheet. Its two pointer detectors end hero editing on outside taps and open the sheet on a
 * leftward swipe.
 */
@Composable
fun HomeScreen(
    plans: List<Plan>,
    meetLine: String = "",
    onSettings: () -> Unit,
    onComposer: () -> Unit,
    onChat: () -> Unit,
    onOpen: (Plan) -> Unit,
    onDelete: (Plan) -> Unit,
) {
    val context = LocalContext.current
    var perms by remember { mutableStateOf(Perms.items(context)) }
    // Re-read on resume, so granting a permission in system settings clears the hint on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { perms = Perms.items(context) }
    // Only items whose ok is exactly false count as off.
    val off = perms.filter { it.ok == false }
    // The hint row's tap opens this first off item.
    val hint = off.firstOrNull()
    // 提醒面板
    var sheet by remember { mutableStateOf(false) }
    var upcoming by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var past by remember { mutableStateOf<List<Plan>>(emptyList()) }
    // Edit mode for the hero; title and subtitle start from Prefs and are written back on each
    // change.
    var editingHero by remember { mutableStateOf(false) }
    var heroTitle by remember { mutableStateOf(Prefs.heroTitle(context)) }
    var heroSub by remember { mutableStateOf(Prefs.heroSub(context)) }
    // Hero bounds in root coordinates, null until the first layout; the outside-tap detector
    // compares downs against it.
    var heroBounds by remember { mutableStateOf<Rect?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Both lists are reloaded each time the sheet opens, with upcoming plans ordered by window start.
    LaunchedEffect(sheet) {
        if (sheet) { upcoming = Store.pending(context).sortedWith(PlanWindowStartComparator()); past = Store.history(context) }
    }
    // While the sheet is open, back closes it instead of reaching the activity.
    BackHandler(enabled = sheet) { sheet = false }
    // Saves both texts, leaves edit mode, drops focus and hides the keyboard. When not editing it
    // does nothing, so both the outside tap and the hero's own callback can call it.
    fun stopEditing() {
        if (editingHero) {
            Prefs.setHeroTitle(context, heroTitle)
            Prefs.setHeroSub(context, heroSub)
            editingHero = false
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
    Box(
        Modifier.fillMaxSize()
            // 编辑中点 hero 以外的地方即结束编辑
            .pointerInput(editingHero, heroBounds) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    if (editingHero && heroBounds?.contains(down.position) != true) {
                        val up = waitForUpOrCancellation()
                        if (up != null) stopEditing()
                    }
                }
            }
            // 编辑时随键盘让出空间
            .then(if (editingHero) Modifier.imePadding() else Modifier)
            // 横向左滑打开提醒面板
            .pointerInput(sheet) {
                // With the sheet open the detector is not installed, leaving input to the sheet;
                // the sheet key restarts it when the sheet closes.
                if (sheet) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val sx = down.position.x; val sy = down.position.y
                    while (true) {
                        // The Initial pass lets this parent see each move before the cards or the
                        // hero do, so it can claim the swipe first.
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        // Follows only the first finger; losing it or lifting it ends the gesture
                        // without opening the sheet.
                        val ch = ev.changes.find { it.id == down.id } ?: break
                        if (!ch.pressed) break
                        // Compares the total displacement from the down point: the finger must
                        // move left by more than 40 dp, and more horizontally than vertically. At
                        // density 3, 40 dp is 120 px, so dx -130 with dy 50 opens the sheet, while
                        // dx -130 with dy 140 keeps waiting for later moves.
                        if (ch.position.x - sx < -40.dp.toPx() && kotlin.math.abs(ch.position.y - sy) < kotlin.math.abs(ch.position.x - sx)) {
                            // Consuming the move lets children that check consumption see the
                            // swipe as already taken.
                            ch.consume(); sheet = true; break
                        }
                    }
                }
            },
    ) {
    // Only this column gets systemBarsPadding; the create button and the sheet below are siblings
    // in the Box and position themselves.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            WjLogo(Modifier.size(30.dp), onSettings)
            Spacer(Modifier.width(12.dp))
            Text(
                "忘迹",
                color = Wj.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 7.sp,
            )
            // The weighted spacer pushes the chat orb to the end of the row.
            Spacer(Modifier.weight(1f))
            // 持久对话入口
            ChatOrb(onClick = onChat)
        }
        if (off.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("perm-hint")
                    .wjPress(scaleDown = 0.97f) { hint?.let { it.open(context) } ?: onSettings() }
                    .clip(RoundedCornerShape(14.dp))
                    .background(Wj.gold.copy(alpha = 0.10f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A single off item is named by its title; two or more are only counted.
                val msg = if (off.size == 1 && hint != null) "「${hint.title}」没开，到点可能叫不醒你"
                    else "还有 ${off.size} 项没开，到点可能叫不醒你"
                Text(msg, modifier = Modifier.weight(1f), color = Wj.ink.copy(alpha = 0.85f), fontSize = 12.sp)
                Text("去开", color = Wj.gold, fontSize = 12.sp)
            }
        }
        // Blank or whitespace-only lines hide both the row and its spacer.
        if (meetLine.isNotBlank()) {
            Spacer(Modifier.height(18.dp))
            Text(meetLine, modifier = Modifier.fillMaxWidth().testTag("meet-line"), color = Wj.ink.copy(alpha = 0.86f), fontSize = 13.sp, lineHeight = 21.sp)
        }
        Spacer(Modifier.height(34.dp))
        // 空状态：显示可编辑的 hero；有计划时显示列表
        if (plans.isEmpty()) {
            // Title and subtitle are capped at 120 and 160 characters and saved to Prefs on every
            // keystroke. Leaving edit mode goes through stopEditing, so the keyboard and focus are
            // released too.
            HeroBlock(
                title = heroTitle,
                onTitle = {
                    heroTitle = it.take(120)
                    Prefs.setHeroTitle(context, heroTitle)
                },
                sub = heroSub,
                onSub = {
                    heroSub = it.take(160)
                    Prefs.setHeroSub(context, heroSub)
                },
                editing = editingHero,
                onEditingChange = { next -> if (next) editingHero = true else stopEditing() },
                onBounds = { heroBounds = it },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else {
            // The 130 dp bottom padding lets the last card scroll above the 62 dp create button,
            // which sits 40 dp above the navigation bar.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 130.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keyed by plan id, so cards keep their identity when pending is reloaded.
                items(plans, key = { it.id }) { plan -> PlanCard(plan, onOpen = onOpen, onDelete = onDelete) }
            }
        }
    }
    // 悬浮创建钮（居中底部）
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(bottom = 40.dp)
            .size(62.dp)
            .wjPress(scaleDown = 0.86f, onClick = onComposer)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(Wj.cyan.copy(alpha = 0.4f), Color(0x1AFFFFFF)))),
        contentAlignment = Alignment.Center,
    ) { WjIconView(WjIcon.Plus, Wj.ink, 22.dp) }
    // 提醒面板（在 systemBarsPadding 之外叠加）
    RemindersSheet(sheet, upcoming, past, { sheet = false }, { sheet = false; onOpen(it) })
    }
}

// 首页计划卡：点开进详情，长按删掉（同对话列表）
@Composable
fun PlanCard(plan: Plan, onOpen: (Plan) -> Unit, onDelete: (Plan) -> Unit) {
    // The tap and long-press handlers are built from onOpen, onDelete and this plan; the test tag
    // carries the plan id.
    GlassCard(
        Modifier.fillMaxWidth().testTag("plan-${plan.id}"),
        onClick = HomeScreenOpenPlan(onOpen, plan),
        onLongClick = HomeScreenDeletePlan(onDelete, plan),
    ) {
        Text(plan.text, color = Wj.ink, fontSize = 17.sp, fontWeight = FontWeight.Light, lineHeight = 26.sp)
        Spacer(Modifier.height(8.dp))
        // trim drops the separating space when the repeat suffix is empty, or the leading one when
        // the window label is.
        Text(
            "${TimeFmt.windowLabel(plan)} ${TimeFmt.repeatSuffix(plan)}".trim(),
            color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 18.sp,
        )
    }
}

// 首页 hero：标题 + 副标，长按可编辑
@Composable
private fun HeroBlock(
    title: String,
    onTitle: (String) -> Unit,
    sub: String,
    onSub: (String) -> Unit,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onBounds: (Rect) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    val titleFocus = remember { FocusRequester() }
    var pressed by remember { mutableStateOf(false) }
    // Shrinks to 0.955 while a press is held, but never in edit mode.
    val s by animateFloatAsState(
        targetValue = if (pressed && !editing) 0.955f else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 900f),
        label = "heroPress",
    )

    // When edit mode starts, this waits 80 ms so the just-composed title field can attach
    // titleFocus. runCatching absorbs the exception requestFocus throws if the requester is still
    // unattached.
    LaunchedEffect(editing) {
        if (editing) {
            delay(80)
            runCatching { titleFocus.requestFocus() }
            keyboard?.show()
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bounds are reported before the scale layer in the chain, so they stay unscaled
        // during a press.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { onBounds(it.boundsInRoot()) }
                // 长按进入编辑
                .pointerInput(editing) {
                    // In edit mode no long-press detector runs, so the text fields receive taps
                    // normally.
                    if (editing) return@pointerInput
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Consumes the down and raises pressed, which drives the shrink above.
                        down.consume()
                        pressed = true
                        try {
                            // If the finger is still down after 560 ms, withTimeoutOrNull yields
                            // null and edit mode starts with a haptic tick.
                            val up = withTimeoutOrNull(560) {
                                waitForUpOrCancellation()
                            }
                            if (up == null) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onEditingChange(true)
                                // After entering edit mode this waits out the same finger's
                                // release, unless the restart of pointerInput(editing) cancels it.
                                waitForUpOrCancellation()
                            }
                        } finally {
                            // However the gesture ends, cancelled included, the press ends here.
                            pressed = false
                        }
                    }
                }
                .graphicsLayer {
                    scaleX = s
                    scaleY = s
                },
        ) {
            // Edit mode swaps the texts for fields with the same styles; only the title field gets
            // titleFocus, so focus lands there first.
            if (editing) {
                HeroField(title, onTitle, TextStyle(color = Wj.ink, fontSize = 30.sp, fontWeight = FontWeight.Light, letterSpacing = 2.sp, lineHeight = 44.sp), titleFocus)
                Spacer(Modifier.height(22.dp))
                HeroField(sub, onSub, TextStyle(color = Wj.dim, fontSize = 14.sp, lineHeight = 23.sp))
            } else {
                Text(
                    title,
                    color = Wj.ink,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = 2.sp,
                    lineHeight = 44.sp,
                )
                Spacer(Modifier.height(20.dp))
                Text(sub, color = Wj.dim, fontSize = 14.sp, lineHeight = 23.sp)
            }
        }
    }
}

@Composable
private fun HeroField(
    value: String,
    onValueChange: (String) -> Unit,
    style: TextStyle,
    focus: FocusRequester? = null,
) {
    // drawBehind sits before the padding, so it sees the padded size and the 1 dp underline falls
    // 6 dp below the text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .drawBehind {
                drawLine(
                    color = Wj.ink.copy(alpha = 0.22f),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(bottom = 6.dp),
        textStyle = style,
        cursorBrush = SolidColor(Wj.gold),
    )
}
