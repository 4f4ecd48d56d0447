/*
 * 模型服务的替身 —— a plain stand-in for the LLM API server the app talks to (DeepSeek-style
 * chat completions plus its tools/search and tools/fetch endpoints), for the tests and the
 * README's start. No language model runs here: every answer is computed from the request itself.
 *
 * A small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1, on an ephemeral port, run
 * in-process. start() gives the base URL; pointApp() sets Ai.baseUrl and Web.searchUrl/fetchUrl at
 * it (the app then needs only an own API key, Prefs.setApiKey, to route there); stop() ends it.
 *
 *   POST …/chat/completions  stream=true → SSE `data: {"choices":[{"delta":{…}}]}` frames, then
 *                            `data: [DONE]`; otherwise one JSON with choices[0].message.
 *       - 【导入整理】/【每日整理】 in the system prompt → {"rules":[…],"notes":[…],"memos":[…]}
 *         (【每日整理】 also "journal":["今天：…"]),
 *         from the user text's lines (规矩/rule → rules, 注意/note → notes, others → memos;
 *         a transcript's 「你：」 lines, her own words, are left out);
 *       - 【操作手机】 in the system prompt and a screen listing (ScreenReader.format) in the last
 *         user message → a tap on the listed node whose text the goal names, else the end command;
 *       - no user message, or only the live block (greet, meet) → a line from the 【现在】 block;
 *       - else the last user message's text echoed back, without the live block and the time
 *         stamp Ai puts in front of it. reasoning_content only when thinking is enabled.
 *   POST …/tools/search  {"query"} → {"results":[{"title","url","content"}]} from the pages in
 *                        stubs/pages that hold the query's words.
 *   POST …/tools/fetch   {"url"} → {"title","content"} of that page (loopback URLs only).
 *   GET  /pages/<name>   the pages in stubs/pages themselves.
 */
package xyz.ralbedex.wangji.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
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
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import xyz.ralbedex.wangji.Ai
import xyz.ralbedex.wangji.Web

object ModelServer {

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** 正在跑的地址，如 http://127.0.0.1:41234；没跑时为空串。 */
    @Volatile var base: String = ""
        private set

    /** 搜索和 /pages/ 用的小网页所在目录（相对工作目录，Maven 下即项目根）。 */
    private val pagesDir = File("stubs/pages")

    /** 收到的每个 POST：路径和 JSON 体，按到达顺序；start() 时清空。 */
    val requests = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    // 接下来几次 POST 直接回这些状态码（测重试、报错用）
    private val failures = ConcurrentLinkedQueue<Int>()

    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 起服务（已在跑就原样返回），返回 base URL。 */
    @Synchronized
    fun start(): String {
        if (server != null) return base
        requests.clear(); failures.clear()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "model-stand-in").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s; pool = p
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null; pool = null; base = ""
    }

    /** 让 app 的模型和工具地址指向这里（没起就先起）。 */
    fun pointApp(): String {
        val b = start()
        Ai.baseUrl = "$b/chat/completions"
        Web.searchUrl = "$b/tools/search"
        Web.fetchUrl = "$b/tools/fetch"
        return b
    }

    /** 接下来 [times] 次 POST 回 [code]（如 500、429、401）。 */
    fun failNext(code: Int, times: Int = 1) {
        repeat(times) { failures.add(code) }
    }

    /////  dispatch  /////

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/pages/")) return page(ex, path.removePrefix("/pages/"))
            if (ex.requestMethod != "POST") return send(ex, 405, error("POST only"))
            // 跟真服务一样要 Bearer key
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            // Any non-blank Bearer value is accepted here. A real chat-completions service answers
            // 401 to a key it does not recognise, so a wrong key never fails against this server.
            if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) return send(ex, 401, error("no api key"))
            val body = runCatching {
                json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
            }.getOrNull() ?: return send(ex, 400, error("body is not a JSON object"))
            requests += path to body
            failures.poll()?.let { return send(ex, it, error("failing as asked")) }
            when {
                path.endsWith("/chat/completions") -> chat(ex, body)
                path.endsWith("/tools/search") -> send(ex, 200, search(str(body, "query")).toString())
                path.endsWith("/tools/fetch") -> fetch(ex, str(body, "url"))
                else -> send(ex, 404, error("no such endpoint: $path"))
            }
        } catch (t: Throwable) {
            runCatching { send(ex, 500, error(t.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun error(msg: String) = buildJsonObject { putJsonObject("error") { put("message", msg) } }.toString()

    private fun str(o: JsonObject, name: String): String = (o[name] as? JsonPrimitive)?.contentOrNull.orEmpty()

    /////  chat completions  /////

    private fun chat(ex: HttpExchange, body: JsonObject) {
        // The reply ignores the model name and the sampling settings, which on a real service
        // change the answer; only messages, stream and thinking are read.
        val (text, reasoning) = answer(body)
        val stream = (body["stream"] as? JsonPrimitive)?.contentOrNull == "true"
        if (!stream) {
            // The non-streamed reply has only object and choices. A real chat-completions response
            // also carries id, created, model and usage, so code that reads those gets nothing
            // here.
            val out = buildJsonObject {
                put("object", "chat.completion")
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant"); put("content", text)
                            if (reasoning.isNotEmpty()) put("reasoning_content", reasoning)
                        }
                        put("finish_reason", "stop")
                    }
                }
            }
            return send(ex, 200, out.toString())
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun frame(delta: JsonObject) {
                val f = buildJsonObject {
                    put("object", "chat.completion.chunk")
                    putJsonArray("choices") { addJsonObject { put("index", 0); put("delta", delta) } }
                }
                out.write("data: $f\n\n".toByteArray(Charsets.UTF_8)); out.flush()
            }
            // The stream jumps to [DONE] right after the content pieces. It has no final chunk
            // with an empty delta and finish_reason stop, which a real streamed response sends,
            // and it never carries usage.
            frame(buildJsonObject { put("role", "assistant"); put("content", "") })
            for (piece in pieces(reasoning)) frame(buildJsonObject { put("reasoning_content", piece) })
            for (piece in pieces(text)) frame(buildJsonObject { put("content", piece) })
            out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8)); out.flush()
        }
    }

    /** 切成几段（按码点，不拆 emoji）。 */
    private fun pieces(s: String, n: Int = 4): List<String> {
        if (s.isEmpty()) return emptyList()
        val cps = s.codePoints().toArray()
        val size = (cps.size + n - 1) / n
        return cps.toList().chunked(size.coerceAtLeast(1)).map { c -> String(c.toIntArray(), 0, c.size) }
    }

    /** 回复正文和思考，全由请求算出。 */
    private fun answer(body: JsonObject): Pair<String, String> {
        val msgs = (body["messages"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val system = msgs.filter { str(it, "role") == "system" }.joinToString("\n") { textOf(it) }
        val users = msgs.filter { str(it, "role") == "user" }.map { textOf(it) }
        val last = users.lastOrNull()
        val thinking = (body["thinking"] as? JsonObject)?.let { str(it, "type") } == "enabled"
        val (text, why) = when {
            "【导入整理】" in system || "【每日整理】" in system ->
                organize(afterLive(last.orEmpty()), "【每日整理】" in system) to "按行整理：规矩、注意、其余记成记忆。"
            "【操作手机】" in system && last != null && SCREEN.containsMatchIn(last) ->
                phoneStep(last, msgs.filter { str(it, "role") == "assistant" }.map { textOf(it) }) to
                    "看屏幕上的节点，找目标里提到的那个。"
            last == null -> nowLine(system) to "没有他的话，就从【现在】说起。"
            else -> {
                val said = spoken(last)
                // 只有实时信息块、没有他的原话（greet/meet 的开场）
                if (said == null) nowLine(last + "\n" + system) to "没有他的原话，就从【现在】说起。"
                else said.ifBlank { "嗯。" } to "他说的是「${said.take(60)}」，照原话回他。"
            }
        }
        return text to (if (thinking) why else "")
    }

    /** 消息正文：字符串，或多段里 type=text 的几段。 */
    private fun textOf(m: JsonObject): String = when (val c = m["content"]) {
        is JsonPrimitive -> c.contentOrNull.orEmpty()
        is JsonArray -> c.mapNotNull { p -> (p as? JsonObject)?.takeIf { str(it, "type") == "text" }?.let { str(it, "text") } }
            .joinToString("\n")
        else -> ""
    }

    // Ai.stamped 的时刻：[12月16日 19:59] 或 [12月16日 19:59 · 距上条 3 小时]
    private val STAMP = Regex("""\[\d{1,2}月\d{1,2}日 \d{1,2}:\d{2}[^\]\n]*] ?""")

    /**
     * 他最后一句的原话：去掉前面的实时信息块（liveBlock）和时刻。前面有信息块又找不到时刻
     * （只有信息块）就是 null。上一次会话回顾里的时刻跟在「他：」「你：」后面，不算。
     */
    private fun spoken(t: String): String? {
        val stamp = STAMP.findAll(t).lastOrNull { m ->
            val before = t.substring(0, m.range.first)
            !before.endsWith("他：") && !before.endsWith("你：")
        }
        if (stamp != null) return t.substring(stamp.range.last + 1).trim()
        if ("【现在】" in t) return null
        return t.trim()
    }

    /** timeBlock 最后一行之后的部分（整理时 timeBlock 直接接在记录前面）。 */
    private fun afterLive(t: String): String {
        val at = t.indexOf("间隔就是语气：")
        if (at < 0) return t
        val end = t.indexOf('。', at)
        return if (end < 0) t else t.substring(end + 1)
    }

    /** 从【现在】那一行说一句：问候 + 此刻。 */
    private fun nowLine(src: String): String {
        val now = Regex("""【现在】\s*\n([^\n]+)""").find(src)?.groupValues?.get(1)?.trim()
            ?: return "我在。"
        val hour = Regex("""(\d{1,2}):\d{2}""").find(now)?.groupValues?.get(1)?.toIntOrNull() ?: 12
        val hi = when (hour) {
            in 5..10 -> "早上好"
            in 11..13 -> "中午好"
            in 14..17 -> "下午好"
            else -> "晚上好"
        }
        return "$hi。现在是$now，我在。"
    }

    /**
     * 导入/每日整理：一行一条。规矩/rule → rules，注意/note → notes，其余 → memos。
     * 每日整理（daily）另带一条 journal。
     */
    private fun organize(text: String, daily: Boolean = false): String {
        val rules = mutableListOf<String>(); val notes = mutableListOf<String>()
        val memos = mutableListOf<String>()
        for (raw in text.lines()) {
            var l = raw.trim().replace(STAMP, "").trim()
            // 记录里「你：」是她自己说的，不记
            if (l.startsWith("你：")) continue
            for (p in listOf("他：", "我：", "- ", "* ", "• ")) l = l.removePrefix(p).trim()
            // 空行和【段落标题】不算
            if (l.isEmpty() || l.startsWith("【")) continue
            val rule = tagged(l, "规矩", "rule"); val note = tagged(l, "注意", "note")
            when {
                rule != null -> rules += rule
                note != null -> notes += note
                else -> memos += l
            }
        }
        return buildJsonObject {
            putJsonArray("rules") { rules.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("notes") { notes.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("memos") {
                memos.forEach { m -> addJsonObject { put("title", m.take(16)); put("body", m); put("level", 2) } }
            }
            // 每日整理另带一条日记：这一天说过的事
            if (daily && memos.isNotEmpty()) putJsonArray("journal") { add(JsonPrimitive("今天：" + memos.joinToString("；"))) }
        }.toString()
    }

    /** 「规矩：x」→ x；「规矩x」→ 整行；不是这一类 → null。 */
    private fun tagged(l: String, zh: String, en: String): String? {
        val head = when {
            l.startsWith(zh) -> zh
            l.startsWith(en, ignoreCase = true) -> l.substring(0, en.length)
            else -> return null
        }
        val rest = l.removePrefix(head)
        val sep = rest.trimStart()
        return if (sep.startsWith(":") || sep.startsWith("：")) sep.drop(1).trim().ifEmpty { null } else l
    }

    /////  phone step  /////

    private data class Node(val id: Int, val kind: String, val text: String)

    // ScreenReader.format 的开头两行和节点行：N3 [可点] 设置 (540,1200)
    private val SCREEN = Regex("""(?m)^当前：.*\n屏幕 \d+×\d+""")
    private val NODE = Regex("""^N(\d+) \[([^\]]+)] (.*) \((-?\d+),(-?\d+)\)$""")

    /** 一条消息里最后一份节点清单（从最后一个「当前：」起）。 */
    private fun nodesOf(t: String): List<Node> {
        val at = t.lastIndexOf("当前：")
        if (at < 0) return emptyList()
        return t.substring(at).lines().mapNotNull { NODE.find(it.trim()) }
            .map { Node(it.groupValues[1].toInt(), it.groupValues[2], it.groupValues[3].trim()) }
    }

    /**
     * PhoneSession.stepPrompt 的一步：目标点名的、之前还没点过的节点 → {"do":"tap","node":n}；
     * 没有 → {"do":"finish"}。点过没有，看之前自己回的话（「点「x」。」）。
     */
    private fun phoneStep(last: String, before: List<String>): String {
        val goal = last.lines().firstOrNull { it.startsWith("目标：") }?.removePrefix("目标：")?.trim()
            ?: last.substringBefore("当前：").trim()
        val hit = nodesOf(last).firstOrNull { n ->
            n.text.isNotBlank() && n.text in goal && before.none { it.contains(tapLine(n.text)) }
        }
        if (hit != null) return tapLine(hit.text) + buildJsonObject { put("do", "tap"); put("node", hit.id) }
        val end = if (before.any { it.contains("\"do\":\"tap\"") }) "做完了：$goal。"
            else "屏幕上没找到「$goal」要点的东西，没做成。"
        return end + buildJsonObject { put("do", "finish"); put("text", end) }
    }

    private fun tapLine(text: String) = "点「$text」。"

    /////  tools: search / fetch / pages  /////

    private class Page(val name: String, val title: String, val text: String)

    private fun pages(): List<Page> =
        (pagesDir.listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.name }.map { f ->
            val raw = f.readText(Charsets.UTF_8)
            val (title, text) = if (f.name.endsWith(".html") || f.name.endsWith(".htm")) readHtml(raw)
                else raw.lineSequence().firstOrNull().orEmpty().trim() to raw.trim()
            Page(f.name, title.ifBlank { f.name }, text)
        }

    /** 查询词（按空白和标点切开）出现得越多越靠前；一个都没有的页不列。 */
    private fun search(query: String): JsonObject {
        val words = query.lowercase().split(Regex("""[\s,，。.;；:：!！?？、"“”'()（）]+""")).filter { it.isNotBlank() }
        val hits = pages()
            .map { p -> p to words.count { w -> p.title.lowercase().contains(w) || p.text.lowercase().contains(w) } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        return buildJsonObject {
            put("query", query)
            putJsonArray("results") {
                for ((p, _) in hits) addJsonObject {
                    put("title", p.title); put("url", "$base/pages/${p.name}"); put("content", p.text.take(600))
                }
            }
        }
    }

    /** 只抓回环地址（这台机器上只有它能通），取标题和正文。 */
    private fun fetch(ex: HttpExchange, url: String) {
        val u = url.trim().toHttpUrlOrNull() ?: return send(ex, 400, error("bad url"))
        if (u.host !in setOf("127.0.0.1", "localhost", "::1")) return send(ex, 502, error("only loopback can be fetched here"))
        val (code, type, raw) = client.newCall(Request.Builder().url(u).get().build()).execute().use { r ->
            Triple(r.code, r.header("Content-Type").orEmpty(), r.body?.string().orEmpty())
        }
        if (code !in 200..299) return send(ex, 502, error("fetch got $code"))
        val (title, text) = if (type.contains("html", true) || raw.contains("<html", true)) readHtml(raw) else "" to raw
        send(ex, 200, buildJsonObject { put("url", u.toString()); put("title", title); put("content", text) }.toString())
    }

    private fun page(ex: HttpExchange, name: String) {
        val f = File(pagesDir, name)
        if (name.isBlank() || name.contains('/') || name.contains("..") || !f.isFile) return send(ex, 404, "not found", "text/plain; charset=utf-8")
        val type = if (name.endsWith(".html") || name.endsWith(".htm")) "text/html; charset=utf-8" else "text/plain; charset=utf-8"
        send(ex, 200, f.readText(Charsets.UTF_8), type)
    }

    /** HTML → (title, 正文)：去脚本/样式/标签，块级结尾换行，解几个常见实体。 */
    private fun readHtml(html: String): Pair<String, String> {
        val title = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1)?.let(::entities)?.trim().orEmpty()
        val text = html
            .replace(Regex("""<(script|style|title|head)[^>]*>.*?</\1>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
            .replace(Regex("""<br\s*/?>|</(p|div|h\d|li|tr|section|article)>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("""<[^>]+>"""), "")
            .let(::entities)
            .lines().map { it.trim().replace(Regex("""\s+"""), " ") }.filter { it.isNotEmpty() }
            .joinToString("\n")
        return title to text
    }

    private fun entities(s: String) = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
}
