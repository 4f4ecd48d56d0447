package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// Commands the model writes into its reply as small JSON objects starting with {"do": ...}.
// They are parsed out of the visible text and run here.
object Actions {

    private val json = Json { ignoreUnknownKeys = true }

    /////  human voice vs. tool line  /////
    // Status lines returned by commands start with this prefix and end up in Result.tools.
    const val TOOL_PREFIX = "【提醒："
    fun toolLine(text: String) = "${TOOL_PREFIX}${text}】"
    val TOOL_NAMES = setOf("recall", "search_web", "fetch_page")
    // Commands that write or change state.
    val RECEIPT_NAMES = setOf("add_plan", "done_plan", "memo", "remember",
        "journal", "rule", "note", "edit_memo", "edit_journal", "prune")

    data class Cmd(val name: String, val args: Map<String, String>)
    data class Parsed(val text: String, val cmds: List<Cmd>)
    // text = visible reply, notes = plain messages from commands,
    // tools = status lines carrying TOOL_PREFIX.
    data class Result(val text: String, val notes: List<String>, val tools: List<String> = emptyList())

    /////  parse — split a reply into clean text + commands  /////

    private const val ESCAPED_DO = "\\\"do\\\""
    private const val DO = "\"do\""
    // DSML tool markup the model sometimes leaks into the reply.
    private val DSML_MARKS = listOf("<｜｜DSML｜｜", "</｜｜DSML｜｜")

    fun parse(reply: String): Parsed {
        // An escaped `\"do\"` unescapes every `\"` in the whole reply, speech included, so
        // matchBrace sees real quotes.
        val s = stripReasoning(if (reply.contains(ESCAPED_DO)) reply.replace("\\\"", "\"") else reply)
        val cmds = mutableListOf<Cmd>()
        val out = StringBuilder()
        var cut = 0          // end of speech already copied into out (commands cut out as we go)
        var i = 0
        while (i < s.length) {
            if (s[i] == '{') {
                var end = matchBrace(s, i)
                // Unbalanced braces: fall back to the next `}` if that span still carries `"do"`.
                if (end < 0) {
                    val e = endLoosely(s, i)
                    // The loose span is used only when it holds `"do"` and no later `{` (whose own
                    // command that `"do"` would be); otherwise the `{` stays as speech.
                    if (e >= 0 && s.substring(i, e + 1).contains(DO) && s.indexOf('{', i + 1) !in 0 until e) end = e
                }
                if (end >= 0) {
                    val raw = s.substring(i, end + 1)
                    // A brace span without `"do"` stays in the speech. Scanning resumes after its
                    // `}`, so braces nested in it are not rescanned.
                    if (!raw.contains(DO)) { i = end + 1; continue }
                    out.append(s, cut, i); trimTrailingFence(out)
                    // Also skip a code fence closing right after the command.
                    cut = afterCommand(s, end)
                    // A span that fails to parse even after repair is still cut from the text, but
                    // yields no command.
                    cmdOf(raw)?.let { cmds += it }
                    i = cut
                    continue
                }
            }
            i++
        }
        out.append(s, cut, s.length)
        // DSML markup is read as commands only when no JSON command was found.
        if (cmds.isEmpty() && hasDsml(s)) cmds += parseDsml(s)
        return Parsed(trimStray(out.toString()), cmds)
    }

    // Parse one `{…}` span to a command, retrying once with small textual repairs.
    private fun cmdOf(raw: String): Cmd? = parseCmd(raw) ?: parseCmd(repaired(raw))

    // Drops a trailing `,` before the closing brace and a stray quote between a trailing
    // digit and the closing brace.
    private fun repaired(raw0: String): String {
        var raw = raw0
        val t0 = raw.trimEnd()
        if (t0.endsWith("}")) {
            // k walks back over whitespace from just before the final `}`. For example,
            // `{"do":"x","a":1, }` becomes `{"do":"x","a":1 }`.
            var k = t0.length - 2
            while (k >= 0 && t0[k].isWhitespace()) k--
            if (k >= 0 && t0[k] == ',') raw = t0.removeRange(k, k + 1)
        }
        val t = raw.trimEnd()
        // For example, `{"do":"add_plan","in":5"}` becomes `{"do":"add_plan","in":5}`.
        if (t.endsWith("\"}") && t.length >= 3 && t[t.length - 3].isDigit())
            raw = t.removeRange(t.length - 2, t.length - 1)
        return raw
    }

    // No balanced brace for this command: take the next `}` and let parseCmd decide.
    private fun endLoosely(s: String, start: Int): Int = s.indexOf('}', start)

    /**
     * Invalid JSON, a non-object or a blank "do" gives null. Null values and nested objects are
     * dropped, and arrays keep only their primitive items.
     */
    private fun parseCmd(raw: String): Cmd? = runCatching {
        val obj = json.parseToJsonElement(raw).jsonObject
        val name = (obj["do"] as? JsonPrimitive)?.content.orEmpty()
        if (name.isBlank()) return@runCatching null
        // Stringify every arg; arrays join with commas.
        val args = obj.mapNotNull { (k, v) ->
            if (k == "do" || v is JsonNull) null else when (v) {
                is JsonPrimitive -> v.content
                is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(",")
                else -> null
            }?.let { k to it }
        }.toMap()
        Cmd(name, args)
    }.getOrNull()

    // Drop <reasoning>/<thinking> spans (closed, or running to the end) before scanning.
    private fun stripReasoning(text: String): String {
        var s = text
        for (tag in listOf("reasoning", "thinking")) {
            while (true) {
                val open = s.indexOf("<$tag>")
                if (open < 0) break
                val close = s.indexOf("</$tag>", open)
                // An unclosed tag drops everything from it to the end. Otherwise the span through
                // the closing tag goes, whose length is tag.length + 3 for "</" and ">" (11 for
                // "thinking").
                s = if (close < 0) s.substring(0, open) else s.removeRange(open, close + tag.length + 3)
            }
        }
        return s
    }

    private fun hasDsml(s: String): Boolean = s.contains(DSML_MARKS[0])

    // Convert DSML `invoke name="…"` blocks with their `parameter name="…"` values into Cmds.
    // A parameter's value runs up to the tag that closes it.
    private fun parseDsml(s: String): List<Cmd> {
        val cmds = mutableListOf<Cmd>()
        var from = 0
        while (true) {
            val at = s.indexOf("invoke name=\"", from)
            if (at < 0) return cmds
            // 13 is the length of `invoke name="`, so nameStart is the first character of the
            // name.
            val nameStart = at + 13
            val nameEnd = s.indexOf('"', nameStart)
            if (nameEnd < 0) return cmds
            val name = s.substring(nameStart, nameEnd).trim()
            val open = s.indexOf('>', nameEnd)
            if (open < 0) break
            from = s.indexOf("invoke>", open)
            val bodyEnd = if (from < 0) s.length else from
            val body = s.substring(open + 1, bodyEnd)
            val args = LinkedHashMap<String, String>()
            var p = 0
            while (true) {
                val paramAt = body.indexOf("parameter name=\"", p)
                if (paramAt < 0) break
                // 16 is the length of `parameter name="`.
                val keyStart = paramAt + 16
                val keyEnd = body.indexOf('"', keyStart)
                if (keyEnd < 0) break
                val key = body.substring(keyStart, keyEnd).trim()
                val valueOpen = body.indexOf('>', keyEnd)
                if (valueOpen < 0) break
                val close = body.indexOf("parameter>", valueOpen)
                if (close < 0) break
                // The value stops at the `<` that opens the closing parameter tag. With no `<`
                // after the value's `>`, it runs to the `parameter>` text itself.
                var valueEnd = body.lastIndexOf('<', close)
                if (valueEnd <= valueOpen) valueEnd = close
                if (key.isNotEmpty()) args[key] = body.substring(valueOpen + 1, valueEnd).trim()
                // 10 skips past `parameter>`.
                p = close + 10
            }
            if (name.isNotEmpty()) cmds += Cmd(name, args)
            // 7 skips past `invoke>`. With no closing `invoke>`, the body ran to the end, so the
            // next search fails and the loop returns.
            from = if (from < 0) s.length else from + 7
        }
        return cmds
    }

    // The reply as the user should see it: every action command (and a fence around it) cut out.
    fun visibleText(raw: String): String {
        val s = stripReasoning(if (raw.contains(ESCAPED_DO)) raw.replace("\\\"", "\"") else raw)
        val out = StringBuilder(); var cut = 0; var i = 0
        while (i < s.length) {
            if (s[i] != '{') { i++; continue }
            // Only a `{` that could open a `"do"` command is cut.
            val at = i + 1; var p = at
            while (p < s.length && s[p].isWhitespace()) p++
            if (p >= s.length) return trimStray(out.append(s, cut, i).toString())
            // Eight characters cover both `"do"` and its six-character escaped form. A shorter
            // prefix such as `"d` at the very end of the text still counts, so a command cut off
            // mid-key is hidden.
            if (!isDoStart(s.substring(p, minOf(p + 8, s.length)))) { i = at; continue }
            // Same as parse(): full brace scan, then the loose path.
            val end = matchBrace(s, i).let { if (it < 0) endLoosely(s, i) else it }
            out.append(s, cut, i); trimTrailingFence(out)
            // With no closing brace at all, everything from the `{` on is hidden.
            if (end < 0) { i = s.length; cut = s.length; break }   // command runs off the end
            cut = afterCommand(s, end); i = cut
        }
        return trimStray(out.append(s, cut, s.length).toString())
    }

    private fun afterCommand(s: String, end: Int): Int {
        // With no fence after the command, speech resumes right after the `}` and keeps its
        // whitespace. With a fence, the fence line is skipped up to, but not including, its
        // newline.
        var e = end + 1; val afterBrace = e
        while (e < s.length && s[e].isWhitespace()) e++
        if (!fenceAt(s, e)) return afterBrace
        e += 3
        while (e < s.length && s[e] != '\n') e++
        return e
    }
    // Is this the head of an action command? `"do"` or its escaped form, or a prefix of
    // either at least two characters long; empty counts too.
    private fun isDoStart(s: String): Boolean =
        s.isEmpty() || (s.length >= 2 && ("\"do\"".startsWith(s) || s.startsWith("\"do\"")
            || ESCAPED_DO.startsWith(s) || s.startsWith(ESCAPED_DO)))

    // A markdown fence line: ``` plus an optional short alphanumeric language tag.
    private fun isFence(line: String): Boolean {
        val t = line.trim()
        if (!t.startsWith("```")) return false
        val rest = t.removePrefix("```").trim()
        // For example, "```json" counts as a fence but "```c++" does not.
        return rest.length <= 8 && rest.all { it.isLetterOrDigit() }
    }
    private fun fenceAt(s: String, at: Int): Boolean {
        if (!s.startsWith("```", at)) return false
        var e = at; while (e < s.length && s[e] != '\n') e++
        return isFence(s.substring(at, e))
    }
    // A fence opened right before a cut command: if the last non-blank line of `out`
    // is a fence line, drop that line.
    private fun trimTrailingFence(sb: StringBuilder) {
        var kept = sb.length
        while (kept > 0 && sb[kept - 1].isWhitespace()) kept--
        val ls = sb.lastIndexOf("\n", maxOf(kept - 1, 0)) + 1
        // ls can exceed kept when the builder is only whitespace starting with a newline.
        // setLength also drops the trailing whitespace.
        if (ls <= kept && isFence(sb.substring(ls, kept))) sb.setLength(ls)
    }

    // Clean the visible text: cut tool-format markup, drop tool_encrypted tags, then peel
    // a lone unmatched quote or backtick off either end.
    private fun trimStray(s: String): String {
        var t = stripToolFormat(s).replace("<tool_encrypted>", "").replace("</tool_encrypted>", "").trim()
        fun peel(mark: String, atStart: Boolean) {
            while (if (atStart) t.startsWith(mark) else t.endsWith(mark))
                // A mark is peeled only while it occurs exactly once in the whole text, so paired
                // quotes or backticks are kept.
                if (t.count { it == mark[0] } == 1) t = (if (atStart) t.removePrefix(mark) else t.removeSuffix(mark)).trim() else break
        }
        peel("\"", true); peel("\"", false); peel("`", true); peel("`", false)
        return t
    }

    // Index of the `}` that closes the `{` at `start` (strings and escapes respected),
    // or -1 when it never closes.
    private fun matchBrace(s: String, start: Int): Int {
        // Braces inside JSON strings don't count, and an unterminated string leaves the span
        // unclosed.
        var depth = 0; var inStr = false; var esc = false
        for (k in start until s.length) {
            val c = s[k]
            if (esc) { esc = false; continue }
            if (inStr) { if (c == '\\') esc = true else if (c == '"') inStr = false; continue }
            when (c) { '"' -> inStr = true; '{' -> depth++; '}' -> { depth--; if (depth == 0) return k } }
        }
        return -1
    }

    // Cut everything from the first DSML marker on.
    private fun stripToolFormat(text: String): String {
        var s = text
        // Cuts at whichever marker comes first, opening or closing.
        val at = DSML_MARKS.map { s.indexOf(it, 0) }.filter { it >= 0 }.minOrNull()
        if (at != null) s = s.substring(0, at)
        return s
    }

    /////  run — apply commands, collect notes  /////

    fun run(ctx: Context, reply: String, userText: String = ""): Result =
        runParsed(ctx, parse(reply), userText)

    fun runParsed(ctx: Context, parsed: Parsed, userText: String = ""): Result {
        // A command that throws yields no note, and the rest still run in order.
        val notes = parsed.cmds.mapNotNull { c -> runCatching { exec(ctx, c, userText) }.getOrDefault(null) }
        // Status lines carry TOOL_PREFIX; everything else is a plain note.
        return Result(parsed.text, notes.filterNot { it.startsWith(TOOL_PREFIX) },
            notes.filter { it.startsWith(TOOL_PREFIX) })
    }

    // Same text within 15 minutes of an already pending plan counts as a duplicate.
    private val BUCKET = TimeUnit.MINUTES.toMillis(15)
    /**
     * For example, a pending plan at 10:00 blocks the same text at 9:50 or 10:14, but not at
     * 10:16.
     */
    fun samePlan(existing: Plan, text: String, start: Long) =
        existing.text.trim() == text.trim() &&
            abs(existing.windowStart - start) <= BUCKET

    // Words in the user's turn that mean something is done or cancelled.
    private val DONE_CUES = listOf("完", "搞定", "办妥", "不用", "取消", "撤", "删", "不去了", "不做",
        "别提醒", "清理", "清掉", "清空", "去掉", "划掉", "处理掉", "都撤", "全撤")

    // done_plan runs only when the user's turn names the plan or says it's done;
    // turns without user text are not gated.
    fun donePlanAllowed(userText: String, match: String) =
        if (userText.isBlank()) true
        else if (match.isBlank()) false
        else userText.contains(match) || DONE_CUES.any { it in userText }

    // The pending plan whose text contains `match` or is contained in it; earliest first.
    fun pickPlan(pending: List<Plan>, match: String): Plan? {
        if (match.isBlank()) return null
        // Containment runs both ways: match "买菜" hits plan "下午买菜", and plan "买菜" hits match
        // "去超市买菜".
        val hit = pending.filter { it.text.contains(match) || match.contains(it.text) }
        return hit.minByOrNull { it.windowStart }
    }

    // Runs one command and returns the words it wants shown, or null when there's nothing
    // to say. userText is the user's turn (empty on event turns); only done_plan uses it.
    private fun exec(ctx: Context, cmd: Cmd, userText: String = ""): String? {
        fun arg(k: String) = cmd.args[k]?.trim().orEmpty()
        return when (cmd.name) {
            // Title falls back to "text"; body falls back to the title.
            "memo", "remember" -> {
                // Raw args are read here, so body keeps its surrounding whitespace. level defaults
                // to 2 when missing or not an integer.
                val t = (cmd.args["title"] ?: "").ifBlank { cmd.args["text"] ?: "" }.trim()
                val b = (cmd.args["body"] ?: "").ifBlank { t }
                val lv = cmd.args["level"]?.toIntOrNull() ?: 2
                if (t.isNotEmpty() && Memory.add(ctx, t, b, lv)) "记下了：$t" else null
            }
            "rule" -> {
                // "replace" wins over "text", and neither path produces a note.
                val r = arg("replace"); if (r.isNotEmpty()) Self.rewrite(ctx, 0, r) else { val t = arg("text"); if (t.isNotEmpty()) Self.add(ctx, 0, t) }
                null
            }
            "note" -> {
                val r = arg("replace"); if (r.isNotEmpty()) Self.rewrite(ctx, 1, r) else { val t = arg("text"); if (t.isNotEmpty()) Self.add(ctx, 1, t) }
                null
            }
            "prune" -> {
                // Split on commas, so a JSON array (joined by parseCmd) or a single string both
                // work.
                val paths = arg("paths").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                if (paths.isEmpty()) null
                else { val removed = Memory.prune(ctx, paths)
                    if (removed > 0) "删掉了 $removed 条旧记忆。" else "没找到这条记忆（提醒要用 done_plan 撤）。" }
            }
            "journal" -> {
                val t = arg("text")
                if (t.isEmpty()) "没记：日记内容是空的。"
                else { Brain.appendJournal(ctx, t); null }
            }
            // day defaults to today.
            "edit_journal" -> {
                val day = arg("day").ifEmpty { Brain.dayKey() }
                val t = arg("text")
                if (t.isEmpty()) null
                else if (Brain.setJournal(ctx, day, t)) "$day 的日记改好了。" else "$day 的日记没改成。"
            }
            "edit_memo" -> {
                val path = arg("path")
                val title = cmd.args["title"]?.trim()
                val body = cmd.args["body"]?.trim()
                if (path.isEmpty() || (title.isNullOrEmpty() && body.isNullOrEmpty())) null
                else if (Memory.edit(ctx, path, title, body)) "改好了：${title ?: path}"
                else "那条没改成，可能已经不在了。"
            }
            "add_plan" -> {
                val text = arg("text"); val minutes = cmd.args["in"]?.toLongOrNull()
                // A missing or non-numeric window is 30; other values are clamped to 0..240.
                val windowMin = cmd.args["window"]?.toLongOrNull()?.coerceIn(0L, 240L) ?: 30L
                val repeat = cmd.args["repeat"]?.trim()?.takeIf { it in TimeFmt.repeatValues } ?: "none"
                if (text.isEmpty()) "没排上：没说提醒什么事。"
                else if (minutes == null) toolLine("没排上：没说多久以后提醒你")
                else {
                    // 43200 minutes is 30 days; zero or negative becomes 1.
                    val clampedMinutes = minutes.coerceIn(1L, 43200L)
                    val windowStart = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(clampedMinutes)
                    // A duplicate is reported with the existing plan's time, not the requested
                    // one.
                    val dupe = Store.pending(ctx).firstOrNull { samePlan(it, text, windowStart) }
                    if (dupe != null) toolLine("${dupe.text}｜${whenLabel(dupe.windowStart)}（已经排过，没重复排）")
                    else {
                        Scheduler.schedule(ctx, Plan(text = text, windowStart = windowStart,
                            windowEnd = windowStart + windowMin * 60_000L, repeat = repeat))
                        val repeatNote = if (repeat == "none") "" else "，${TimeFmt.repeatLabel(repeat)}"
                        val onTimeNote = if (windowMin == 0L) "（准时）" else ""
                        toolLine("$text｜${whenLabel(windowStart)}$onTimeNote$repeatNote")
                    }
                }
            }
            "done_plan" -> {
                val match = arg("match")
                val allowed = donePlanAllowed(userText, match)
                val target = if (allowed) pickPlan(Store.pending(ctx), match) else null
                if (target != null) {
                    // Repeating plans come back with their next occurrence.
                    val next = Scheduler.complete(ctx, target)
                    toolLine(if (next == null) "${target.text}｜已完成"
                        else "${target.text}｜已完成，下次 ${TimeFmt.mdhm(next.windowStart)}")
                } else if (match.isEmpty()) "没撤：没说要撤哪条。"
                else if (allowed) "待办里没找到「$match」，这条没撤。"
                else "没撤：这轮他说的话里没提到「$match」。"
            }
            "share" -> { val t = arg("text")
                if (t.isNotEmpty()) launch(ctx, Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t), null)); null
            }
            "navigate" -> { val q = arg("query")
                if (q.isNotEmpty()) launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(q)}")))
                null
            }
            "sms" -> { val n = arg("number"); if (n.isNotEmpty()) launch(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(n)}")).also { cmd.args["text"]?.let { b -> it.putExtra("sms_body", b) } }); null }
            "set_alarm" -> { val h = cmd.args["hour"]?.toIntOrNull(); if (h != null && h in 0..23) { val m = cmd.args["minute"]?.toIntOrNull() ?: 0; if (m in 0..59) launch(ctx, Intent("android.intent.action.SET_ALARM").putExtra("android.intent.extra.alarm.HOUR", h).putExtra("android.intent.extra.alarm.MINUTES", m).putExtra("android.intent.extra.alarm.SKIP_UI", false).also { i -> cmd.args["label"]?.let { l -> i.putExtra("android.intent.extra.alarm.MESSAGE", l) } }) }; null }
            "open_url" -> { val u = arg("url"); if (u.startsWith("http://") || u.startsWith("https://")) launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(u))); null }
            "dial" -> { val n = arg("number"); if (n.isNotEmpty()) launch(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(n)}"))); null }
            "open_app" -> { val p = arg("pkg"); val i = if (p.isNotEmpty()) ctx.packageManager.getLaunchIntentForPackage(p) else null
                if (i == null) "没装这个 App。" else { launch(ctx, i); null } }
            else -> null
        }
    }

    // Human label for a fire time: minutes or hours from now, else month/day and time.
    private fun whenLabel(at: Long): String {
        // Rounds up to whole minutes: 90 s left gives 2.
        val m = (at - System.currentTimeMillis() + 59_999) / 60_000
        // Hours round to the nearest: 89 min gives 1, 90 gives 2. A time at or before now gives
        // 一分钟.
        return when { m < 1 -> "一分钟"; m < 60 -> "$m 分钟后"; m < 1440 -> "${(m + 30) / 60} 小时后"; else -> TimeFmt.mdhm(at) }
    }

    private fun launch(ctx: Context, intent: Intent) {
        // Needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Started on the main thread; a failed start is ignored.
        Handler(Looper.getMainLooper()).post {
            runCatching { ctx.startActivity(intent) }
        }
    }
}
