/*
 * Builds prompts for a chat model, sends them, and reports either the text or a typed failure.
 * Context first flows through the block builders: chatSystem collects the stable persona and
 * instructions, and liveBlock collects per-turn data such as time, plans, recall and housekeeping.
 * The public entry points (chat, remind, greet, meet, consolidate, organizeImport) pick a Route,
 * assemble a JSON body and call callWithRetry. callWithRetry delegates to streamOnce, which uses
 * either the gateway stream or a direct OkHttp stream and accumulates deltas into cumulative text.
 * gapBlock writes Prefs.setLastAsk whenever it emits its section, so every liveBlock call has a
 * side effect.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 给 AI 的输入。
 * system = 人格 + 他交代的 + 记忆索引 + 静态指令。
 * live   = 时间感 + 他的事 + 提醒 + 上次谈到这儿 + 翻到的旧事 + 收拾提醒。
 */
object Ai {

    /**
     * Timeout, Network, Server and RateLimit count as transient in callWithRetry. Every other kind
     * ends the call on the first failure.
     */
    enum class FailKind { NoKey, NoPoints, Auth, RateLimit, Server, Timeout, Network, BadReply }

    /**
     * The when is exhaustive over FailKind, so adding a kind fails compilation until it has a
     * message here.
     */
    fun human(kind: FailKind): String = when (kind) {
        FailKind.NoKey -> "还没登录。点左上角 logo，进去用邮箱登一下。"
        FailKind.NoPoints -> "积分用完了。点左上角 logo，进去充一点。"
        FailKind.Auth -> "登录过期了。点左上角 logo，重新登一次。"
        FailKind.RateLimit -> "问得有点快，缓一下再跟我说。"
        FailKind.Server -> "她那边有点挤，等一会儿再试。"
        FailKind.Timeout -> "等太久了，网可能卡住了。再跟我说一次。"
        FailKind.Network -> "没连上。看看是不是没网。"
        FailKind.BadReply -> "她的话没听清，再说一次？"
    }

    /**
     * Ok.reasoning defaults to empty when the reply carries no reasoning_content.
     */
    sealed interface Reply {
        data class Ok(val text: String, val reasoning: String = "") : Reply
        data class Fail(val kind: FailKind) : Reply
    }

    /** 流式增量：到目前为止累积的完整正文/思考。 */
    data class Delta(val text: String, val reasoning: String)

    /**
     * Every field except role and content has a default, so a message can be built from just those
     * two. ts of 0 means no timestamp, and the stamp and gap logic skip it.
     */
    @Serializable
    data class Msg(
        val role: String,
        val content: String,
        val image: String? = null,
        val seq: Int = 0,
        val ts: Long = 0L,
        val thinking: String = "",
        val thinkingOn: Boolean = false,
        val ctx: String = "",
        val heightDp: Float = 0f,
        val heightFontScale: Float = 0f,
        val heightWidthDp: Float = 0f,
        val imgW: Int = 0,
        val imgH: Int = 0,
    )

    // 自己的密钥直连这里；没有密钥时走网关。
    internal var baseUrl = "https://api.deepseek.com/chat/completions"
    /**
     * Used only when no own API key is set and a cloud token exists (see route).
     */
    internal var gatewayUrl = Secure.endpoint

    // 窗口字数上限：超了从最老的丢到八成。
    private const val MAX_HISTORY_CHARS = 19000
    private const val MAX_ROUNDS = 40
    /**
     * One day in milliseconds. localMeet uses it for its 1-day and 3-day thresholds.
     */
    private const val DAY_MS = 24 * 60 * 60_000L

    /**
     * OkHttp's read timeout applies to each socket read, so a stream that keeps delivering chunks
     * can run past 45 seconds in total.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Replies are parsed only into JsonElement trees, and fields are read by hand through field().
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is shared across
     * threads.
     */
    private fun nowText(): String =
        SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", Locale.CHINA).format(Date())

    /** 时间感：此刻 + 距他发言 + 距你上次主动 + 第几天。 */
    internal fun timeBlock(c: Context, history: List<Msg> = emptyList()): String {
        // All gaps and the day count are measured against this single timestamp.
        val now = System.currentTimeMillis()
        // 他最后开口的时刻：Prefs 与历史里取较晚的。
        val userTs = history.lastOrNull { it.role == "user" && it.ts > 0 }?.ts ?: 0L
        // If both sources are 0, lastSpoke stays 0 and the "never spoke" line is used instead.
        val lastSpoke = maxOf(Prefs.lastUserAt(c), userTs)
        val lastPro = Prefs.lastProactiveAt(c)
        // Integer division by one day, plus one. With firstSeen 36 hours ago, 36/24 = 1, so this
        // is day 2.
        val days = ((now - Prefs.firstSeen(c)) / DAY_MS).toInt() + 1
        return buildString {
            append("\n\n【现在】\n").append(nowText())
            append("\n\n【时间感】\n")
            append(if (lastSpoke <= 0) "他还没跟你说过话。"
                   else "距他上次开口：${TimeFmt.ago(lastSpoke)}（${TimeFmt.mdhm(lastSpoke)}）")
            append('\n')
            append(if (lastPro <= 0) "你还没主动找过他。"
                   else "距你上次主动找他：${TimeFmt.ago(lastPro)}")
            append('\n')
            // The clamp keeps the value at 1 or more even if firstSeen lies ahead of the current
            // clock.
            append("你们认识：第 ${days.coerceAtLeast(1)} 天")
            append("\n间隔就是语气：几小时是当天的延续，几天没见可以提一句，别每次都当久别重逢。")
        }
    }

    /** 他交代的（self）和你要注意的（notes）。 */
    internal fun selfBlock(c: Context): String = buildString {
        // A blank self or notes text drops its whole section, heading included.
        val s = Self.self(c).trim(); val n = Self.notes(c).trim()
        if (s.isNotEmpty()) append("\n\n【他交代的】\n").append(s)
        if (n.isNotEmpty()) append("\n\n【你要注意的】\n").append(n)
    }

    /** 他手里的事（最前 10 条）和做完的（最近 10 条）。 */
    private fun plansBlock(c: Context): String {
        // 待办按最近会提示到的时刻升序
        val pending = Store.pending(c)
            .sortedBy {
                // The key is recomputed for every plan and passes today's local midnight as the
                // reference to announceAt.
                it.announceAt(java.util.Calendar.getInstance().apply {
                    timeInMillis = System.currentTimeMillis()
                    set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                }.timeInMillis)
            }
            .take(10)
        // Only the first ten entries in Store.history order are listed.
        val done = Store.history(c).take(10)
        // An empty string lets liveBlock concatenate without adding any heading.
        if (pending.isEmpty() && done.isEmpty()) return ""
        return buildString {
            if (pending.isNotEmpty()) {
                append("\n\n【他手里的事】\n")
                for (p in pending) {
                    append("- ${p.text}（${TimeFmt.windowLabel(p)}）\n")
                }
            }
            if (done.isNotEmpty()) {
                append("\n\n【他做完的】\n")
                for (d in done) {
                    // A closedAt of 0 or less shows the fallback label instead of a date.
                    val stamp = if (d.closedAt > 0) TimeFmt.mdhm(d.closedAt) else "更早"
                    append("- ${d.text}（$stamp）\n")
                }
            }
        }
    }

    /** 记忆索引当前内容，空就不出这段。 */
    internal fun indexBlock(c: Context): String =
        Memory.index(c).trim().takeIf { it.isNotEmpty() }?.let { "\n\n【记忆索引】\n$it" }.orEmpty()

    /** 摸底：他交代的还不到 [ASK_UNTIL] 字时，隔 [ASK_GAP] 才让问一次。 */
    private const val ASK_UNTIL = 120
    private const val ASK_GAP = 6 * 3_600_000L // 6 小时
    private fun gapBlock(c: Context): String {
        // Once self reaches 120 trimmed characters, the probing prompt stops for good.
        if (Self.self(c).trim().length >= ASK_UNTIL) return ""
        val now = System.currentTimeMillis()
        if (now - Prefs.lastAsk(c) < ASK_GAP) return ""
        // The timestamp is stored before returning, so the next call within 6 hours returns empty.
        // Example: last ask 7 hours ago gives the block now, and a call one hour later gives
        // nothing.
        Prefs.setLastAsk(c, now)
        return "\n\n【你还不太了解他】\n不清楚他爱怎么被称呼、爱听什么语气。这轮可以随口问一件，别像填表。他不想说就算了。"
    }

    /** 收拾提醒：记忆索引、self.md、notes.md 超上限时各提一句。 */
    private fun maintainBlock(c: Context): String {
        // The three checks are independent, so one turn can append up to three housekeeping
        // sections.
        val sb = StringBuilder()
        val idx = Memory.indexChars(c)
        if (idx > Memory.INDEX_LIMIT)
            // The numbers in these sentences must match the thresholds in the if conditions just
            // above them.
            sb.append("\n\n【该收拾了】\n记忆索引 ${idx} 字，上限 15000。先删不重要、太旧的，这轮删两三条就够，别清空，用 prune。")
        val sl = Self.self(c).trim().length
        if (sl > 1500)
            sb.append("\n\n【该收拾了】\nself.md ${sl} 字，上限 1500。同类并成一条，用 rule 带 replace 整份重写。")
        val nl = Self.notes(c).trim().length
        if (nl > 1500)
            sb.append("\n\n【该收拾了】\nnotes.md ${nl} 字，上限 1500。同类并成一条，用 note 带 replace 整份重写。")
        return sb.toString()
    }

    /** 提醒日志。 */
    internal fun remindBlock(c: Context): String = RemindLog.block(c)

    /**
     * 上一次会话的最后几句：当前会话还没聊开时才带上。
     * [chatId] 当前会话。
     */
    private fun previousBlock(c: Context, chatId: String?, history: List<Msg>): String {
        // Without a current chat id, there is nothing to exclude and no lookback.
        if (chatId == null) return ""
        // 会话里已经聊开了（≥2 轮），不再重复回顾
        val spokenCount = history.count { (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }
        // Four non-blank user or assistant messages, about two exchanges, mean the chat is under
        // way and the lookback is skipped.
        if (spokenCount >= 4) return ""
        // Takes the first other chat, in ChatStore.all order, that has at least one non-blank user
        // message.
        val prev = ChatStore.all(c).firstOrNull { it.id != chatId && it.msgs.any { m -> m.role == "user" && m.content.isNotBlank() } } ?: return ""
        // Keeps at most the last six spoken messages of that chat.
        val tail = prev.msgs.filter { (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }.takeLast(6)
        if (tail.isEmpty()) return ""
        val sb = StringBuilder("\n\n【上一次你们说到这儿】\n")
        // 每条带时刻，并标相邻间隔
        var prevTs = 0L
        for (m in tail) {
            val stamp = TimeFmt.msgStamp(m.ts, prevTs)
            // prevTs only moves forward on messages that have a timestamp, so an untimed message
            // does not reset the interval.
            if (m.ts > 0) prevTs = m.ts
            sb.append(if (m.role == "user") "他：" else "你：")
            if (stamp.isNotEmpty()) sb.append(stamp).append(' ')
            // Newlines are flattened and each line is cut to 200 characters, so one long message
            // cannot swamp the block.
            sb.append(m.content.replace('\n', ' ').take(200)).append('\n')
        }
        return sb.toString()
    }

    /** 按他最后一句从记忆里翻几条相关旧事。 */
    private fun recallBlock(c: Context, history: List<Msg>): String {
        // Only the latest non-blank user message is used as the query.
        val q = history.lastOrNull { it.role == "user" && it.content.isNotBlank() }?.content?.trim() ?: return ""
        // Queries under three characters after trimming skip the recall.
        if (q.length < 3) return ""
        val hit = Brain.recall(c, q, 5).trim()
        if (hit.isEmpty()) return ""
        return "\n\n【你翻到的】\n（跟他这句有关的旧事；不相关就别提，别硬接）\n$hit"
    }

    /** 稳定段：人格 + 他交代的 + 索引 + 静态指令（phone/exec/tools/safe/mind）。 */
    internal fun chatSystem(c: Context): String = buildString {
        append(Prefs.persona(c))
        append(selfBlock(c)); append(indexBlock(c))
        // The phone prompt is added only when ShizukuGate reports READY.
        if (ShizukuGate.state(c) == ShizukuGate.State.READY) append(Prompts.phone(c))
        append(Prompts.exec(c)); append(Prompts.tools(c))
        append(Prompts.safe(c)); append(Prompts.mind(c))
    }

    /** 活数据：时间 / 摸底 / 他的事 / 提醒 / 脑 / 回顾 / 翻到的 / 收拾。 */
    internal fun liveBlock(c: Context, history: List<Msg>, chatId: String?): String =
        timeBlock(c, history) + gapBlock(c) + plansBlock(c) + remindBlock(c) + Brain.contextBlock(c) +
            previousBlock(c, chatId, history) + recallBlock(c, history) + maintainBlock(c)

    /**
     * Calls liveBlock, so it also runs gapBlock and can update Prefs.lastAsk.
     */
    fun liveContext(ctx: Context, history: List<Msg>, chatId: String?): String = liveBlock(ctx, history, chatId)

    /** 窗口：最近 80 条；超过 [MAX_HISTORY_CHARS] 字就从最老的丢到八成，再对齐到 user 开头（避免悬空 assistant）。 */
    internal fun window(history: List<Msg>): List<Msg> {
        // Only user and assistant messages with text or an image are kept, capped at the last 80.
        val cleaned = history
            .filter { (it.role == "user" || it.role == "assistant") && (it.content.isNotBlank() || it.image != null) }
            .takeLast(80)
        var total = cleaned.sumOf { it.content.length }
        var start = 0
        // Trimming starts only above 19000 characters and then removes the oldest messages until
        // at most 15200 remain. Example: 25000 characters drops the oldest until the total is
        // 15200 or less. start < lastIndex always keeps the newest message.
        if (total > MAX_HISTORY_CHARS) while (total > MAX_HISTORY_CHARS * 4 / 5 && start < cleaned.lastIndex) total -= cleaned[start++].content.length
        // Skips forward to a user message so the window never opens on an assistant reply. The
        // newest message survives even if it is not from the user.
        while (start < cleaned.lastIndex && cleaned[start].role != "user") start++
        return cleaned.subList(start, cleaned.size)
    }

    // ── 底层：取路线、发、读。任何一步出错都给出枚举，绝不吞。
    internal data class Route(val url: String, val auth: String, val viaGateway: Boolean)

    /**
     * emitted records whether the caller has already received text, which stops callWithRetry from
     * replaying a reply that is partly shown.
     */
    private class Attempt(val reply: Reply, val emitted: Boolean)

    /** 自己的密钥优先，其次网关。两条都没有才是硬缺口。 */
    internal fun route(c: Context): Route? {
        /**
         * A non-blank own key always wins over the cloud token.
         */
        Prefs.ownApiKey(c).takeIf { it.isNotBlank() }?.let { return Route(baseUrl, it, false) }
        Cloud.token(c).takeIf { it.isNotBlank() }?.let { return Route(gatewayUrl, it, true) }
        /**
         * A null route makes chat return NoKey and makes the other entry points use their local
         * fallbacks.
         */
        return null
    }

    /** 定时回来提醒；失败就只念他记下的事。 */
    suspend fun remind(ctx: Context, plan: Plan): String =
        withContext(Dispatchers.IO) {
            // Without a route, or on any failure below, the reminder falls back to the plan's own
            // text.
            val rt = route(ctx) ?: return@withContext original(plan)
            val body = buildJsonObject {
                put("model", "deepseek-v4-pro")
                put("stream", true)
                putJsonArray("messages") {
                    // The proactive prompt carries no conversation, and the plan text is sent as
                    // the user message.
                    addJsonObject { put("role", "system"); put("content", proactiveSystem(ctx, Prompts.remind(ctx) + proactiveLive(ctx))) }
                    addJsonObject { put("role", "user"); put("content", original(plan)) }
                }
            }
            when (val reply = callWithRetry(rt, body, null)) {
                is Reply.Ok -> reply.text
                is Reply.Fail -> original(plan)
            }
        }

    /** 提醒的正文：他记下的事，空着就给一句兜底。 */
    internal fun original(plan: Plan): String =
        plan.text.trim().ifBlank { "该做点什么了。" }

    /**
     * thinking：true=深想（开 reasoning_effort max/thinking enabled）；
     * false=秒回（关思考，低推理）。
     */
    suspend fun chat(ctx: Context, history: List<Msg>, thinking: Boolean = false, chatId: String? = null, onDelta: ((Delta) -> Unit)? = null): Reply =
        withContext(Dispatchers.IO) {
            // window trims only the transcript. liveBlock below still receives the full history
            // for time, lookback and recall.
            val rt = route(ctx) ?: return@withContext Reply.Fail(FailKind.NoKey)
            val transcript = window(history)
            val body = buildJsonObject {
                put("model", "deepseek-v4-pro")
                // One thinking flag drives both fields: true gives max and enabled, false gives
                // low and disabled.
                put("reasoning_effort", if (thinking) "max" else "low")
                put("thinking", buildJsonObject { put("type", if (thinking) "enabled" else "disabled") })
                put("stream", true)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", chatSystem(ctx) + liveBlock(ctx, history, chatId)) }
                    // 每条前面带时刻
                    var prevTs = 0L
                    // Each message is prefixed with a stamp computed against the previous
                    // timestamped message.
                    for (m in transcript) {
                        val stamp = TimeFmt.msgStamp(m.ts, prevTs)
                        if (m.ts > 0) prevTs = m.ts
                        addJsonObject {
                            put("role", m.role)
                            put("content", stamped(stamp, m.content))
                        }
                    }
                }
            }
            // onDelta receives the cumulative text and reasoning for each non-empty chunk.
            callWithRetry(rt, body, onDelta)
        }

    /**
     * An empty stamp leaves the text unchanged, with no leading space.
     */
    internal fun stamped(stamp: String, text: String): String =
        if (stamp.isEmpty()) text else "$stamp $text"

    /**
     * Unlike chatSystem, this omits the Prompts instructions and the phone prompt, and callers add
     * their own tail.
     */
    internal fun proactiveSystem(c: Context, tail: String): String =
        Prefs.persona(c) + selfBlock(c) + indexBlock(c) + tail

    /**
     * timeBlock gets no history here, so the last-spoke time comes only from Prefs.lastUserAt.
     */
    internal fun proactiveLive(c: Context): String =
        timeBlock(c) + plansBlock(c) + remindBlock(c) + Brain.contextBlock(c)

    /**
     * Sends a system message only, with no user turn. Any failure returns a random local line.
     */
    suspend fun greet(ctx: Context): String =
        withContext(Dispatchers.IO) {
            val rt = route(ctx) ?: return@withContext localGreet()
            val body = buildJsonObject {
                put("model", "deepseek-v4-pro")
                put("stream", true)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", proactiveSystem(ctx, proactiveLive(ctx))) }
                }
            }
            when (val reply = callWithRetry(rt, body, null)) {
                is Reply.Ok -> reply.text
                is Reply.Fail -> localGreet()
            }
        }

    /**
     * gap is computed before routing so the local fallback can use it. A lastUserAt of 0 gives a
     * gap of several days.
     */
    suspend fun meet(ctx: Context): String =
        withContext(Dispatchers.IO) {
            val gap = System.currentTimeMillis() - Prefs.lastUserAt(ctx)
            val rt = route(ctx) ?: return@withContext localMeet(gap)
            val body = buildJsonObject {
                put("model", "deepseek-v4-pro")
                put("stream", true)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", proactiveSystem(ctx, proactiveLive(ctx))) }
                }
            }
            when (val reply = callWithRetry(rt, body, null)) {
                is Reply.Ok -> reply.text
                is Reply.Fail -> localMeet(gap)
            }
        }

    /**
     * An empty string signals both "no route" and "request failed", so callers cannot tell the two
     * apart.
     */
    suspend fun consolidate(ctx: Context, transcript: String): String =
        withContext(Dispatchers.IO) {
            val rt = route(ctx) ?: return@withContext ""
            val body = buildJsonObject {
                put("model", "deepseek-v4-pro")
                put("stream", true)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", proactiveSystem(ctx, "")) }
                    addJsonObject { put("role", "user"); put("content", transcript) }
                }
            }
            when (val reply = callWithRetry(rt, body, null)) {
                is Reply.Ok -> reply.text
                is Reply.Fail -> ""
            }
        }

    /**
     * Same shape as consolidate, with the raw import text sent as the user message and an empty
     * string on failure.
     */
    suspend fun organizeImport(ctx: Context, raw: String): String =
        withContext(Dispatchers.IO) {
            val rt = route(ctx) ?: return@withContext ""
            val body = buildJsonObject {
                put("model", "deepseek-v4-pro")
                put("stream", true)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", proactiveSystem(ctx, "")) }
                    addJsonObject { put("role", "user"); put("content", raw) }
                }
            }
            when (val reply = callWithRetry(rt, body, null)) {
                is Reply.Ok -> reply.text
                is Reply.Fail -> ""
            }
        }

    /**
     * Picks one of the fixed lines at random on each call.
     */
    fun localGreet(): String = listOf(
        "在干嘛呢。",
        "今天有没有好好吃饭。",
        "刚想到你。没什么事。",
        "外面好像降温了，出门记得添件衣服。",
        "你那边现在什么声音？",
    ).random()

    /**
     * Checked from the largest threshold down. Example: a 30-hour gap is under 3 days but at least
     * 1 day, so it gives the one-day line.
     */
    fun localMeet(gapMs: Long): String = when {
        gapMs >= 3 * DAY_MS -> "几天没动静了。"
        gapMs >= DAY_MS -> "一天没见着你了。"
        gapMs >= 8 * 3_600_000L -> "回来了。"
        else -> "嗯，我在。"
    }

    /** 只对暂时性失败重试，最多三次；已经吐过字就不再重试。 */
    internal fun callWithRetry(rt: Route, body: JsonObject, onDelta: ((Delta) -> Unit)?): Reply {
        // This initial value is always overwritten by the first attempt's result.
        var failure: Reply = Reply.Fail(FailKind.Network)
        for (i in 0..2) {
            val attempt = streamOnce(rt, body, onDelta)
            if (attempt.reply is Reply.Ok) return attempt.reply
            failure = attempt.reply
            val kind = (failure as Reply.Fail).kind
            val transient = kind == FailKind.Timeout || kind == FailKind.Network || kind == FailKind.Server || kind == FailKind.RateLimit

            // Stops early on a non-transient kind, on the third attempt, or once any text has
            // reached the caller.
            if (attempt.emitted || !transient || i == 2) return failure
            // Waits 700 ms after the first attempt and 1800 ms after the second, blocking the IO
            // thread.
            runCatching { Thread.sleep(if (i == 0) 700L else 1800L) }
        }
        return failure
    }

    /**
     * The choice of transport comes only from the Route, set by whether a gateway token was used.
     */
    private fun streamOnce(rt: Route, body: JsonObject, onDelta: ((Delta) -> Unit)?): Attempt =
        if (rt.viaGateway) secureStream(rt, body, onDelta) else directStream(rt, body, onDelta)

    /**
     * The builders accumulate all chunks, so each onDelta call carries the full text so far.
     */
    private fun secureStream(rt: Route, body: JsonObject, onDelta: ((Delta) -> Unit)?): Attempt {
        var text = StringBuilder()
        var reasoning = StringBuilder()
        var emitted = false
        val result = Secure.callStream("chat", body, rt.auth) { payload ->
            val delta = parseDeltaObj(payload) ?: return@callStream
            // Chunks with neither text nor reasoning are dropped and do not set emitted.
            if (delta.text.isEmpty() && delta.reasoning.isEmpty()) return@callStream
            text.append(delta.text)
            reasoning.append(delta.reasoning)
            emitted = true
            onDelta?.invoke(Delta(text.toString(), reasoning.toString()))
        }
        // A non-200 status is mapped through classify(Int), where 0 maps to Network.
        if (result.status != 200) return Attempt(Reply.Fail(classify(result.status)), emitted = false)
        // Text that is empty after trimming is BadReply. The emitted flag is kept so a
        // reasoning-only stream is not retried.
        return text.toString().trim()
            .takeIf { it.isNotEmpty() }
            ?.let { Attempt(Reply.Ok(it, reasoning.toString().trim()), emitted = true) }
            ?: Attempt(Reply.Fail(FailKind.BadReply), emitted)
    }

    /**
     * Sends the body to the route URL as a bearer-token POST through the shared OkHttp client.
     */
    private fun directStream(rt: Route, body: JsonObject, onDelta: ((Delta) -> Unit)?): Attempt {
        val req = Request.Builder()
            .url(rt.url)
            .addHeader("Authorization", "Bearer ${rt.auth}")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Any exception from execute becomes a typed failure with emitted set to false.
        val resp = try {
            client.newCall(req).execute()
        } catch (t: Throwable) {
            return Attempt(Reply.Fail(classify(t)), emitted = false)
        }
        // use closes the response on every return path inside the block.
        resp.use { r ->
            if (!r.isSuccessful) return Attempt(Reply.Fail(classify(r.code)), emitted = false)
            // 不是 SSE 就按整段 JSON 读
            val type = r.header("Content-Type").orEmpty()
            if (!type.contains("text/event-stream", ignoreCase = true)) {
                // The whole JSON body is delivered to onDelta in a single call as one Delta. A read
                // that breaks off or stalls is a typed failure, like one from execute; blank text
                // is BadReply, as on the stream path.
                val raw = try { r.body?.string().orEmpty() } catch (t: IOException) { return Attempt(Reply.Fail(classify(t)), emitted = false) }
                val full = extractFull(raw) ?: return Attempt(Reply.Fail(FailKind.BadReply), emitted = false)
                onDelta?.invoke(full)
                return Attempt(if (full.text.isBlank()) Reply.Fail(FailKind.BadReply) else Reply.Ok(full.text, full.reasoning), emitted = true)
            }
            val source = r.body?.source() ?: return Attempt(Reply.Fail(FailKind.BadReply), emitted = false)
            val text = StringBuilder()
            val reasoning = StringBuilder()
            var emitted = false
            while (true) {
                // A null line means end of stream, which ends the loop the same way [DONE] does; a
                // read that breaks off or stalls ends the attempt as a typed failure.
                val line = try { source.readUtf8Line() } catch (t: IOException) { return Attempt(Reply.Fail(classify(t)), emitted) } ?: break
                // Only SSE data lines are read. Comments, event names and blank lines are skipped.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                // A malformed data line is skipped instead of failing the whole stream.
                val root = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
                val delta = parseDeltaObj(root) ?: continue
                if (delta.text.isEmpty() && delta.reasoning.isEmpty()) continue
                text.append(delta.text)
                reasoning.append(delta.reasoning)
                onDelta?.invoke(Delta(text.toString(), reasoning.toString()))
                emitted = true
            }
            return text.toString().trim()
                .takeIf { it.isNotEmpty() }
                ?.let { Attempt(Reply.Ok(it, reasoning.toString().trim()), emitted = true) }
                ?: Attempt(Reply.Fail(FailKind.BadReply), emitted)
        }
    }

    /** 取字符串字段；没有或不是字面量就给空串。 */
    private fun field(root: JsonObject, name: String): String =
        (root[name] as? JsonPrimitive)?.contentOrNull.orEmpty()

    /**
     * 401 and 403 both mean Auth, 402 means out of points, and every other code becomes Server.
     */
    private fun classify(code: Int): FailKind = when (code) {
        0 -> FailKind.Network
        401, 403 -> FailKind.Auth
        402 -> FailKind.NoPoints
        429 -> FailKind.RateLimit
        else -> FailKind.Server
    }

    /**
     * SocketTimeoutException is checked first because it is an IOException and would otherwise
     * match Network.
     */
    private fun classify(t: Throwable): FailKind =
        when (t) {
            is SocketTimeoutException -> FailKind.Timeout
            is IOException -> FailKind.Network
            else -> FailKind.Network
        }

    /** 非流式回复：取 choices[0].message 的正文（去掉两端引号）和思考。 */
    private fun extractFull(text: String): Delta? = runCatching {
        // Any parse error or missing choices or message yields null, which directStream turns into
        // BadReply.
        val choices = json.parseToJsonElement(text).jsonObject["choices"] as? JsonArray ?: return null
        val message = choices.firstOrNull()?.jsonObject?.get("message")?.jsonObject ?: return null
        // Surrounding whitespace is trimmed first, then any double quotes at either end.
        val content = field(message, "content").trim().trim('"')
        val reasoning = field(message, "reasoning_content")
        // Blank content with non-blank reasoning still gives a Delta, with empty text.
        if (content.isBlank() && reasoning.isBlank()) null else Delta(content, reasoning)
    }.getOrNull()

    /**
     * Returns null instead of throwing when the payload is not a JSON object.
     */
    internal fun parseDelta(payload: String): Delta? =
        runCatching { parseDeltaObj(json.parseToJsonElement(payload).jsonObject) }.getOrNull()

    /** 流里的 delta；没有 delta 时退回 message。 */
    private fun parseDeltaObj(root: JsonObject): Delta? = runCatching {
        // Returns null when choices is missing or is not an array.
        val choices = root["choices"] as? JsonArray ?: return null
        val choice = choices.firstOrNull()?.jsonObject ?: return null
        // Prefers the streaming delta object and uses message only when delta is absent.
        val obj = (choice["delta"] ?: choice["message"])?.jsonObject ?: return null
        val text = field(obj, "content")
        val reasoning = field(obj, "reasoning_content")
        // A chunk with neither field is reported as null, just like a malformed chunk.
        if (text.isEmpty() && reasoning.isEmpty()) null else Delta(text, reasoning)
    }.getOrNull()

}
