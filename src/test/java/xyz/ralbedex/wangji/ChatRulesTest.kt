package xyz.ralbedex.wangji

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ralbedex.wangji.stubs.ModelServer

/** The rules the chat rests on: reading commands, the history window, failures and retry, both reply forms. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun model() { ModelServer.pointApp(); Prefs.setApiKey(ctx, "sk-test") }
    @After fun stop() = ModelServer.stop()

    /**
     * Sends one user message through Ai.chat and blocks the test thread until a reply or a failure
     * comes back.
     */
    private fun ask(text: String, onDelta: ((Ai.Delta) -> Unit)? = null, thinking: Boolean = false) =
        runBlocking { Ai.chat(ctx, listOf(Ai.Msg("user", text)), thinking, onDelta = onDelta) }

    private fun chats() = ModelServer.requests.count { it.first.endsWith("/chat/completions") }

    @Test
    fun parseReadsFencedEscapedRepairedAndDsmlCommands() {
        val fenced = Actions.parse("好的，记下了。\n```json\n{\"do\":\"memo\",\"title\":\"生日\",\"level\":3}\n```\n还有别的吗")
        assertEquals(listOf(Actions.Cmd("memo", mapOf("title" to "生日", "level" to "3"))), fenced.cmds)
        // The fence is cut out while the newlines on both sides stay, which leaves the blank line
        // between the two sentences.
        assertEquals("好的，记下了。\n\n还有别的吗", fenced.text)

        val escaped = Actions.parse("""好 {\"do\":\"add_plan\",\"text\":\"喝水\",\"in\":30}""")
        assertEquals(listOf(Actions.Cmd("add_plan", mapOf("text" to "喝水", "in" to "30"))), escaped.cmds)
        assertEquals("好", escaped.text)

        // a trailing comma and a stray quote after a number are mended; an array is joined
        val repaired = Actions.parse("""{"do":"add_plan","in":5"} {"do":"prune","paths":["a.md","b.md"],}""")
        // "5"" loses its stray quote, the trailing comma after the array is dropped, and the paths
        // array comes back as one comma-joined string.
        assertEquals(listOf(Actions.Cmd("add_plan", mapOf("in" to "5")), Actions.Cmd("prune", mapOf("paths" to "a.md,b.md"))), repaired.cmds)

        val dsml = Actions.parse("我记一下<｜｜DSML｜｜function_calls>\n<｜｜DSML｜｜invoke name=\"memo\">\n" +
            "<｜｜DSML｜｜parameter name=\"title\" string=\"true\">生日</｜｜DSML｜｜parameter>\n" +
            "<｜｜DSML｜｜parameter name=\"level\" string=\"false\">3</｜｜DSML｜｜parameter>\n</｜｜DSML｜｜invoke>\n</｜｜DSML｜｜function_calls>")
        assertEquals(listOf(Actions.Cmd("memo", mapOf("title" to "生日", "level" to "3"))), dsml.cmds)
        // The DSML block is removed from the shown text, and the parameter marked string="false"
        // still comes back as the string "3".
        assertEquals("我记一下", dsml.text)
        // DSML is only the fallback: a JSON command wins
        assertEquals(listOf("journal"), Actions.parse("{\"do\":\"journal\",\"text\":\"x\"}<｜｜DSML｜｜invoke name=\"memo\">").cmds.map { it.name })

        // braces without "do" stay speech; a command still being streamed is hidden
        assertEquals(0, Actions.parse("集合 {1, 2} 就这样").cmds.size)
        // An unfinished command at the end of a streamed reply is cut from what is shown, leaving
        // only the words before it.
        assertEquals("好的", Actions.visibleText("好的{\"do\":\"me"))
    }

    @Test
    fun systemPromptTeachesEveryCommandTheParserRuns() {
        val sys = Ai.chatSystem(ctx)
        for (c in listOf("recall", "search_web", "fetch_page", "add_plan", "done_plan", "memo", "edit_memo", "prune", "rule",
            "note", "journal", "edit_journal", "share", "navigate", "sms", "set_alarm", "open_url", "dial", "open_app", "phone_begin"))
            // The command name is the assertion message, so a failure says which command the
            // prompt lacks.
            assertTrue(c, sys.contains("{\"do\":\"$c\""))
        for (h in listOf("【你能做的事】", "【说到做到】", "【分寸】", "【心里有数】")) assertTrue(h, sys.contains(h))
    }

    @Test
    fun windowKeepsTheNewestAndOpensOnAUserLine() {
        // Each of the 100 rounds adds a spoken line, a note and a blank user line, 300 messages in
        // all; the window must drop notes and blanks and keep at most 80.
        val many = (1..100).flatMap { i ->
            listOf(Ai.Msg(if (i % 2 == 0) "user" else "assistant", "第$i 句"), Ai.Msg("note", "提醒$i"), Ai.Msg("user", " "))
        }
        val w = Ai.window(many)
        assertTrue(w.size <= 80)
        assertTrue(w.all { it.role != "note" && it.content.isNotBlank() })
        assertEquals("user", w.first().role)
        // Roles alternate by i, so round 100 is a user line and must be the newest one kept.
        assertEquals("第100 句", w.last().content)

        val long = (1..30).map { i -> Ai.Msg(if (i % 2 == 1) "user" else "assistant", "$i".padEnd(1000, '字')) }
        val t = Ai.window(long)
        assertTrue(t.sumOf { it.content.length } <= 15200)
        assertEquals("user", t.first().role)
        assertEquals(long.last(), t.last())
        assertEquals(long.takeLast(t.size), t)
    }

    @Test
    fun failuresAreClassifiedAndOnlyTransientOnesRetried() {
        // Two 500 responses and then success: the call is retried to a total of 3 requests.
        ModelServer.failNext(500, 2)
        assertEquals(Ai.Reply.Ok("又来了"), ask("又来了"))
        assertEquals(3, chats())

        ModelServer.failNext(401)
        assertEquals(Ai.Reply.Fail(Ai.FailKind.Auth), ask("a"))
        // 401 is not retried, so exactly one more request is made, for a total of 4.
        assertEquals(4, chats())
        ModelServer.failNext(402)
        assertEquals(Ai.Reply.Fail(Ai.FailKind.NoPoints), ask("a"))
        ModelServer.failNext(429, 3)
        assertEquals(Ai.Reply.Fail(Ai.FailKind.RateLimit), ask("a"))
        // 402 adds one request and 429 is tried three times before it ends as RateLimit: 4 + 1 + 3
        // = 8.
        assertEquals(8, chats())

        // Binds a free port and releases it at once, so nothing listens there and the call fails
        // as Network.
        Ai.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/chat/completions"
        assertEquals(Ai.Reply.Fail(Ai.FailKind.Network), ask("a"))
        Prefs.setApiKey(ctx, "")
        assertEquals(Ai.Reply.Fail(Ai.FailKind.NoKey), ask("a"))
    }

    @Test
    fun repliesComeStreamedAsSseOrAsOneJson() {
        val deltas = mutableListOf<Ai.Delta>()
        val r = ask("今天风很大", { deltas += it }, thinking = true) as Ai.Reply.Ok
        assertEquals("今天风很大", r.text)
        assertTrue(r.reasoning.isNotBlank())
        // each delta carries everything so far
        assertTrue(deltas.size > 2)
        assertTrue(deltas.zipWithNext().all { (a, b) -> b.text.startsWith(a.text) && b.reasoning.startsWith(a.reasoning) })
        assertEquals(r.text, deltas.last().text)

        // stream is false here, so the reply arrives as one JSON object and the callback fires
        // once with the whole text and empty reasoning.
        val body = buildJsonObject {
            put("model", "m"); put("stream", false)
            putJsonArray("messages") { addJsonObject { put("role", "user"); put("content", "\"在引号里\"") } }
        }
        val once = mutableListOf<Ai.Delta>()
        assertEquals(Ai.Reply.Ok("在引号里"), Ai.callWithRetry(Ai.route(ctx)!!, body) { once += it })
        assertEquals(listOf(Ai.Delta("在引号里", "")), once)
    }
}
