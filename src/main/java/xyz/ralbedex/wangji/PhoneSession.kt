package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 一次「替你操作手机」的会话。聊天里模型写 {"do":"phone_begin","goal":…}，ChatReplyJob 调 [start]。
 *
 * 每一步：读屏（ScreenReader，走 Shizuku）→ 风控（PhoneRisk：拦截的应用、危险字眼先问主人）
 * → 把目标和节点清单发给模型（askNextStep）→ Actions.parse 拆出命令 → PhoneActions 执行 → 再读屏。
 * 模型写 finish，或步数用完、主人叫停、出错，都收在 [finish]：结局写回发起的那段对话。
 *
 * 同时只有一个会话；浮卡的「停」和通知的「停止」都走 [cancel]。
 */
object PhoneSession {

    /** 一个目标最多走几步，防止原地打转。 */
    private const val MAX_STEPS = 20
    /** 每步动完等界面稳一稳再读屏。 */
    private const val SETTLE_MS = 700L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null
    /** 结局写进哪段对话；start 时记下。 */
    @Volatile private var chatId: String? = null

    /** 每收一次尾加一；开着的聊天看着它，把结局接进来。 */
    val ended = mutableIntStateOf(0)

    /** 开一个会话。没有 Shizuku 或没有悬浮窗权限时返回 false，什么也不做。 */
    @OptIn(DelicateCoroutinesApi::class)
    fun start(ctx: Context, chatId: String, goal: String): Boolean {
        val app = ctx.applicationContext
        if (ShizukuGate.state(app) != ShizukuGate.State.READY) return false
        if (!PhoneOverlay.ensure(app)) return false
        val old = job
        PhoneOverlay.running("看一眼屏幕")
        // ATOMIC：刚起就被叫停也照样走到 runPhoneSession，由它收尾
        job = scope.launch(start = CoroutineStart.ATOMIC) {
            // 旧会话还在跑就先停掉，等它把结局写回它自己那段对话
            old?.cancel(CancellationException("换了新的任务"))
            // 这边也被叫停时 join 立刻抛出，照样往下走去收尾
            try { old?.join() } catch (_: CancellationException) {}
            this@PhoneSession.chatId = chatId
            runPhoneSession(app, chatId, goal)
        }
        return true
    }

    /** 叫停当前会话；它会以「没做成：你叫停了。」收尾。没有会话时什么也不做。 */
    fun cancel() {
        job?.cancel(CancellationException("你叫停了"))
    }

    suspend fun loop(app: Context, chatId: String, goal: String) {
        val convo = mutableListOf<Ai.Msg>()
        // 主人点过头的应用，这一趟里不再问
        val allowed = mutableSetOf<String>()
        var last = ""
        for (step in 1..MAX_STEPS) {
            if (!ScreenReader.awake()) { finish(app, "屏幕是黑的，我看不见，先停下了。"); return }
            val screen = ScreenReader.read() ?: throw IllegalStateException("读不到屏幕")
            if (PhoneRisk.blocked(screen.pkg) && screen.pkg !in allowed) {
                if (!PhoneOverlay.confirm("现在在「${screen.pkg}」，这类应用默认不碰。要我接着做吗？")) {
                    finish(app, "停下了：到了「${screen.pkg}」，这类应用我默认不碰。")
                    return
                }
                allowed += screen.pkg
            }
            PhoneOverlay.running("第 $step 步：想想怎么做")
            convo += Ai.Msg("user", stepPrompt(goal, last, screen))
            val reply = askNextStep(app, convo, chatId)
            val text = when (reply) {
                is Ai.Reply.Ok -> reply.text
                is Ai.Reply.Fail -> throw IllegalStateException(Ai.human(reply.kind).trimEnd('。', '？', '?'))
            }
            convo += Ai.Msg("assistant", text)
            val turn = Actions.parse(text)
            val end = turn.cmds.firstOrNull { it.name == "finish" }
            if (end != null) {
                finish(app, end.args["text"].orEmpty().ifBlank { turn.text }.ifBlank { "做完了。" })
                return
            }
            if (turn.cmds.isEmpty()) {
                // 没给命令：多半是在问主人，停下来等一句
                val ask = turn.text.ifBlank { "我不知道下一步怎么做。" }
                if (!PhoneOverlay.pause(ask)) { finish(app, ask); return }
                last = "主人让你接着做"
                continue
            }
            val done = mutableListOf<String>()
            for (c in turn.cmds) {
                val what = riskText(c, screen)
                if (what.isNotBlank() && PhoneRisk.risky(what) &&
                    !PhoneOverlay.confirm("要「${what.take(30)}」，可以吗？")) {
                    done += "主人没同意「${what.take(30)}」，没做"
                    break
                }
                val said = runCatching { act(app, c, screen) }
                    .getOrElse { if (it is CancellationException) throw it else "没做成：${it.message}" }
                done += said
                PhoneOverlay.running(said)
            }
            last = done.joinToString("；")
            delay(SETTLE_MS)
        }
        finish(app, "走了 $MAX_STEPS 步还没做完，先停在这。最后一步：$last")
    }

    /** 每一步发给模型的话：目标、上一步做了什么、当前屏幕的节点清单。 */
    internal fun stepPrompt(goal: String, last: String, screen: UiScreen): String = buildString {
        append("目标：").append(goal).append('\n')
        if (last.isNotBlank()) append("上一步：").append(last).append('\n')
        append(ScreenReader.format(screen))
    }

    /** 这条命令要碰的字：点的节点上的字、要输入的字、要打开的应用。 */
    private fun riskText(c: Actions.Cmd, s: UiScreen): String = when (c.name) {
        "tap" -> c.args["node"]?.trim()?.removePrefix("N")?.toIntOrNull()
            ?.let { n -> s.nodes.firstOrNull { it.id == n } }?.let { it.text.ifBlank { it.desc } }.orEmpty()
        "type" -> c.args["text"].orEmpty()
        "open" -> c.args["app"].orEmpty()
        else -> ""
    }

    /** 一条命令 → 一个 PhoneActions 动作，返回做了什么（给浮卡和下一步的模型看）。 */
    internal suspend fun act(ctx: Context, c: Actions.Cmd, s: UiScreen): String {
        fun arg(k: String) = c.args[k]?.trim().orEmpty()
        return when (c.name) {
            "tap" -> {
                val n = arg("node").removePrefix("N").toIntOrNull()
                if (n != null) PhoneActions.tap(s.nodes.firstOrNull { it.id == n } ?: throw IllegalArgumentException("屏幕上没有 N$n"))
                else {
                    val x = arg("x").toIntOrNull(); val y = arg("y").toIntOrNull()
                    if (x == null || y == null) throw IllegalArgumentException("没说点哪儿")
                    PhoneActions.tapXY(x, y, s.w, s.h)
                }
            }
            "swipe" -> PhoneActions.swipe(arg("dir"), s.w, s.h)
            "key" -> PhoneActions.key(arg("key"))
            "type" -> PhoneActions.type(ctx, c.args["text"].orEmpty(), arg("clear") == "true")
            "open" -> PhoneActions.open(ctx, arg("app"))
            "wait" -> PhoneActions.wait(arg("ms").toLongOrNull() ?: 1000L)
            else -> throw IllegalArgumentException("不认识的命令 ${c.name}")
        }
    }

    /** 收尾：结局写进发起的那段对话，浮卡显示做完，随后停掉前台服务。 */
    fun finish(app: Context, text: String) {
        val id = chatId ?: ChatStore.newId()
        val now = System.currentTimeMillis()
        val chat = ChatStore.get(app, id)
        val base = chat?.msgs.orEmpty()
        val msgs = base + Ai.Msg("assistant", text, null, ChatStore.nextSeq(base), now)
        ChatStore.save(app, (chat ?: Chat(id, ChatStore.titleOf(msgs), now)).copy(updatedAt = now, msgs = msgs))
        ended.intValue++
        PhoneOverlay.done()
        // 浮卡「做完了」留两秒再收；这期间又开了新会话就不收
        Handler(Looper.getMainLooper()).postDelayed({
            if (job?.isActive != true) app.stopService(Intent(app, PhoneService::class.java))
        }, 2500)
    }
}
