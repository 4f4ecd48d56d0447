package xyz.ralbedex.wangji

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ralbedex.wangji.stubs.ModelServer

/** The chat's jobs, from the app's start with chat=true, an own key and the model stand-in (it echoes). */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set only by the pending-slot test; tearDown closes it so any answer still held is let go.
     */
    private var gate: GatedModel? = null

    @After fun tearDown() { scenario?.close(); gate?.close(); ModelServer.stop() }

    private fun open(key: String = "sk-test", think: Boolean = false): ActivityScenario<MainActivity> {
        if (key.isNotEmpty()) ModelServer.pointApp()
        Prefs.setApiKey(app, key); Prefs.setThinking(app, think)
        return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("chat", true))
            .also { scenario = it; rule.waitForIdle() }
    }

    /**
     * onActivity runs the block before it returns, so a is set by the time it is read.
     */
    private fun activity(): Activity { var a: Activity? = null; scenario!!.onActivity { a = it }; return a!! }

    private fun say(text: String) {
        rule.onNodeWithTag("chat-input").performTextInput(text)
        rule.onNodeWithTag("chat-send").performClick()
    }

    /**
     * Counts every node whose text contains the string, so a message shown in two places counts
     * twice.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun waitShown(text: String, ms: Long = 10_000) = rule.waitUntil(ms) { shown(text) > 0 }

    /** Waits until the chat's reply round is over (the store holds an assistant line after the last user line). */
    private fun waitReply(ms: Long = 10_000) = rule.waitUntil(ms) {
        val m = ChatStore.recent(app)?.msgs.orEmpty()
        val u = m.indexOfLast { it.role == "user" }
        // For example, [user, assistant, user] has nothing after the last user line and keeps
        // waiting, while [user, note] counts as done because any non-user role qualifies.
        u >= 0 && m.drop(u + 1).any { it.role != "user" }
    }

    private fun msgs() = ChatStore.recent(app)!!.msgs

    // ---- chat screen ----

    @Test
    fun sentMessageShowsTheStreamedReplyAndBothStaySaved() {
        File(app.filesDir, "chats.json").writeText("[{")   // chats that no longer read are kept aside
        open()
        waitShown("你来啦")
        say("今天下雨了")
        waitReply()
        // drop(1) skips the chat's first stored message and notes are filtered out; the echo makes
        // the reply equal the sent text.
        assertEquals(listOf("user" to "今天下雨了", "assistant" to "今天下雨了"),
            msgs().filter { it.role != "note" }.drop(1).map { it.role to it.content })
        // The unreadable file is kept byte for byte under its new name.
        assertEquals("[{", File(app.filesDir, "chats_unreadable.json").readText())
        // At least two: the user's bubble and the echoed reply.
        assertTrue(shown("今天下雨了") >= 2)
        // leave for home and come back through the orb
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("chat-orb").performClick()
        waitShown("今天下雨了")
        assertTrue(shown("今天下雨了") >= 2)
    }

    @Test
    fun thinkingStreamsTheReasoningWhichExpands() {
        open(think = true)
        say("想想看")
        waitReply()
        val reply = msgs().last { it.role == "assistant" }
        // The reasoning is stored with the reply but starts collapsed, so none of it is on screen
        // until the think- toggle is tapped.
        assertTrue(reply.thinkingOn)
        assertTrue(reply.thinking.contains("照原话回他"))
        assertEquals(0, shown("照原话回他"))
        rule.onNode(SemanticsMatcher("think toggle") {
            it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("think-") == true
        }).performClick()
        waitShown("照原话回他")
    }

    @Test
    fun messageSentDuringAReplyWaitsInThePendingSlot() {
        gate = GatedModel()
        open()
        // The gate is set after launch, so only requests from this point on go to GatedModel.
        Ai.baseUrl = gate!!.url
        say("第一句")
        // asked reaches 1 once the first reply request is being held inside answer.
        rule.waitUntil(5_000) { gate!!.asked.get() == 1 }
        // swipe down: back into the input
        say("第二句")
        // While a reply runs, a sent message waits in the pending slot instead of going out.
        rule.onNodeWithTag("chat-pending").assertTextEquals("第二句")
        rule.onNodeWithTag("chat-pending").performTouchInput { swipeDown(startY = 2f, endY = 150f) }
        rule.onAllNodesWithTag("chat-pending").assertCountEquals(0)
        rule.onNodeWithTag("chat-input").assertTextEquals("第二句")
        // left alone: it goes when the reply ends
        rule.onNodeWithTag("chat-send").performClick()
        rule.onNodeWithTag("chat-pending").assertTextEquals("第二句")
        // Releasing finishes 回复1, and the pending line then goes out by itself as the second held
        // request.
        gate!!.release()
        waitShown("回复1")
        rule.waitUntil(5_000) { gate!!.asked.get() == 2 }
        rule.onAllNodesWithTag("chat-pending").assertCountEquals(0)
        // swipe up: sent now, the running reply is cut off
        say("第三句")
        rule.onNodeWithTag("chat-pending").performTouchInput { swipeUp(startY = 30f, endY = -150f) }
        rule.onAllNodesWithTag("chat-pending").assertCountEquals(0)
        // Two permits: one frees the cut-off reply 2, whose text must never show, and the other
        // lets reply 3 through.
        gate!!.release(2)
        waitShown("回复3")
        assertEquals(0, shown("回复2"))
        // (the cut-off reply's empty row was saved by the swipe-up send and stays in the store, blank)
        assertEquals(listOf("第一句", "回复1", "第二句", "第三句", "回复3"),
            msgs().drop(1).filter { it.role != "note" && it.content.isNotEmpty() }.map { it.content })
    }

    /** Picks a 40×30 picture through the button left of the input. */
    private fun pick() {
        // A 40×30 RGB PNG in the cache dir is the file the picker hands back.
        val png = File(app.cacheDir, "pick.png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
        // the picture button sits left of the input
        val input = rule.onNodeWithTag("chat-input").fetchSemanticsNode().boundsInRoot
        val buttons = rule.onAllNodes(hasClickAction())
        val nodes = buttons.fetchSemanticsNodes()
        // The picture button is found by position: the first clickable node whose right edge is at
        // or left of the input and which overlaps it vertically; with no match i is -1 and the
        // indexing throws.
        val i = nodes.indexOfFirst { n ->
            val b = n.boundsInRoot; b.right <= input.left && b.top < input.bottom && b.bottom > input.top
        }
        buttons[i].performClick()
        val act = activity()
        // The picker is an activity started for result; the shadow hands over that request so the
        // test can answer it with RESULT_OK and the file's URI.
        val asked = shadowOf(act).nextStartedActivityForResult
        assertNotNull(asked)
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // the file is written before the preview is set: wait for the preview's clear badge
        rule.waitUntil(5_000) { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().size > nodes.size }
    }

    @Test
    fun pickedImageIsSavedSentAndKept() {
        open()
        pick()
        say("看看这个")
        waitReply()
        val mine = msgs().last { it.role == "user" }
        assertNotNull(mine.image)
        // The stored size comes from the picked file: 40 by 30.
        assertEquals(40 to 30, mine.imgW to mine.imgH)
        assertTrue(Img.file(app, mine.image!!).exists())
        assertTrue(ModelServer.requests.last { it.first.endsWith("/chat/completions") }.second.toString().contains("image_url"))
    }

    @Test
    fun pictureWithoutWordsGoesToTheModelAsAnImage() {
        open()
        pick()
        rule.onNodeWithTag("chat-send").performClick()
        waitReply()
        // the request ends on the picture, with 看看这个。 as its words, and the echo answers it
        val sent = (ModelServer.requests.last { it.first.endsWith("/chat/completions") }.second["messages"] as JsonArray).last().toString()
        assertTrue("看看这个。" in sent && "image_url" in sent)
        assertEquals("看看这个。", msgs().last().content)
    }

    @Test
    fun failuresShowTheirMessage() {
        open(key = "")
        say("在吗")
        // The expected text comes from Ai.human, so the test follows whatever wording each failure
        // kind maps to.
        waitShown(Ai.human(Ai.FailKind.NoKey))
        // an own key, but nobody listens there
        Prefs.setApiKey(app, "sk-test")
        // Binds a free port and releases it at once, so the chat request finds nothing listening.
        Ai.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/chat/completions"
        say("还在吗")
        waitShown(Ai.human(Ai.FailKind.Network), 15_000)
        // a stream that breaks off after its first words is a typed failure too
        val cut = ServerSocket(0)
        // The raw server promises 999 body bytes but sends one SSE frame and closes, so the stream
        // ends early after 半句.
        thread(isDaemon = true) { cut.accept().use { it.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n" +
            "Content-Length: 999\r\n\r\ndata: {\"choices\":[{\"delta\":{\"content\":\"半句\"}}]}\n\n").toByteArray()) } }
        Ai.baseUrl = "http://127.0.0.1:${cut.localPort}/chat/completions"
        say("断了吗")
        waitReply(15_000)
        // The stored reply becomes the Network message, not the partial 半句.
        assertEquals(Ai.human(Ai.FailKind.Network), msgs().last().content)
        cut.close()
    }

    // ---- tool commands the model writes (the stand-in says back what it gets) ----

    @Test
    fun planCommandsScheduleAndComplete() {
        open()
        say("""{"do":"add_plan","text":"喝水","in":30}""")
        waitReply()
        // single() also asserts that exactly one plan is pending.
        val plan = Store.pending(app).single()
        assertEquals("喝水", plan.text)
        // Scheduling goes through AlarmManager and is checked in the Robolectric shadow's list of
        // alarms.
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isNotEmpty())
        // The chat shows a card with the plan's text and its 30 minutes.
        waitShown("提醒 · 喝水｜30 分钟后")
        say("""{"do":"done_plan","match":"喝水"}""")
        waitReply()
        assertTrue(Store.pending(app).isEmpty())
        waitShown("喝水｜已完成")
    }

    @Test
    fun memoryCommandsWriteMemorySelfAndJournal() {
        open()
        say("""{"do":"memo","title":"生日","body":"他三月五号生日","level":3}
{"do":"remember","title":"猫","body":"他养了一只猫"}
{"do":"rule","text":"叫他阿远"}
{"do":"note","text":"他不喜欢被催"}
{"do":"journal","text":"今天聊了天气"}""")
        waitReply()
        waitShown("记下了：生日")
        // remember, sent next to memo, also produces a memory: the 猫 entry.
        assertEquals(setOf("生日", "猫"), Memory.list(app).map { it.title }.toSet())
        // Kind 0 holds the rules and kind 1 the notes, each read back without its leading "- ".
        assertEquals(listOf("叫他阿远"), Self.items(app, 0))
        assertEquals(listOf("他不喜欢被催"), Self.items(app, 1))
        assertTrue(Brain.journal(app, Brain.dayKey()).contains("今天聊了天气"))
        // The paths are read back so the next commands can name the exact memories to edit and
        // prune.
        val birthday = Memory.list(app).first { it.title == "生日" }.path
        val cat = Memory.list(app).first { it.title == "猫" }.path
        say("""{"do":"edit_memo","path":"$birthday","title":"生日","body":"他三月六号生日"}
{"do":"edit_journal","day":"${Brain.dayKey()}","text":"改过的日记"}
{"do":"prune","paths":["$cat"]}
{"do":"rule","replace":"- 叫他远远"}""")
        waitReply()
        assertTrue(Memory.read(app, birthday)!!.contains("三月六号"))
        assertTrue(Brain.journal(app, Brain.dayKey()).contains("改过的日记"))
        assertEquals(listOf("生日"), Memory.list(app).map { it.title })
        // rule with replace rewrites the whole list instead of appending, leaving only 叫他远远.
        assertEquals(listOf("叫他远远"), Self.items(app, 0))
        waitShown("删掉了 1 条旧记忆")
    }

    @Test
    fun lookupCommandsFeedTheirResultsBackForAnotherRound() {
        // A journal line is written before launch so that recall has something to find.
        Brain.appendJournal(app, "上周去爬了香山")
        open()
        say("""{"do":"recall","q":"香山"}""")
        waitReply()
        waitShown("查了 · 香山")
        waitShown("上周去爬了香山")
        val page = "${ModelServer.base}/pages/weather.txt"
        say("""{"do":"search_web","q":"weather"}
{"do":"fetch_page","url":"$page"}""")
        waitReply()
        waitShown("查了 · weather")
        waitShown("【读了：$page】")
        waitShown("【网上查：weather】")
        // Neither lookup failed: the last reply carries no 没读成 marker.
        assertFalse(msgs().last().content.contains("没读成"))
    }

    @Test
    fun deviceCommandsStartTheirIntents() {
        open()
        say("""好，这就办
{"do":"share","text":"分享这句"}
{"do":"navigate","query":"西湖"}
{"do":"sms","number":"10086","text":"你好"}
{"do":"set_alarm","hour":7,"minute":30,"label":"起床"}
{"do":"open_url","url":"https://example.com/"}
{"do":"dial","number":"10010"}
{"do":"open_app","pkg":"${app.packageName}"}""")
        waitReply()
        rule.waitForIdle()
        val wanted = listOf(Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_SENDTO, "android.intent.action.SET_ALARM",
            Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_MAIN)
        // the shadow hands the started intents back newest first
        val started = generateSequence { shadowOf(activity()).nextStartedActivity }.filter { it.action in wanted }.toList().asReversed()
        assertEquals(wanted, started.map { it.action })
        // 西湖 appears percent-encoded as UTF-8 in the geo query.
        assertEquals("geo:0,0?q=%E8%A5%BF%E6%B9%96", started[1].dataString)
        assertEquals("你好", started[2].getStringExtra("sms_body"))
        assertEquals(7, started[3].getIntExtra("android.intent.extra.alarm.HOUR", -1))
        assertEquals("tel:10010", started[5].dataString)
    }

    @Test
    fun phoneBeginHandsOverToPhoneSession() {
        open()
        say("""{"do":"phone_begin","goal":"打开设置"}""")
        waitReply()
        // no Shizuku here: PhoneSession.start says no, and the chat says once what is missing
        assertEquals("先得把 Shizuku 和悬浮窗权限打开，设置里有。", msgs().last().content)
        waitShown("先得把 Shizuku 和悬浮窗权限打开")
    }

    @Test
    fun svgFenceIsDrawnNotPrinted() {
        open()
        say("画好了\n```svg\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\"><rect width=\"20\" height=\"10\"/></svg>\n```")
        waitReply()
        waitShown("画好了")
        assertEquals(0, shown("<svg"))
        assertEquals(0, shown("这张没画出来"))
    }

    // ---- chat list and her screen ----

    @Test
    fun chatListOpensMakesAndDeletes() {
        val now = System.currentTimeMillis()
        // Two saved chats a minute apart; the newer one, b, is the one expected on screen at
        // launch.
        ChatStore.save(app, Chat("a", "说过的猫", now - 60_000, listOf(Ai.Msg("user", "说过的猫", seq = 1), Ai.Msg("assistant", "猫很好", seq = 2))))
        ChatStore.save(app, Chat("b", "说过的狗", now, listOf(Ai.Msg("user", "说过的狗", seq = 1))))
        open()
        waitShown("说过的狗")
        rule.onNodeWithTag("chat-list-entry").performClick()
        rule.onNodeWithText("说过的猫").performClick()
        waitShown("猫很好")
        rule.onNodeWithTag("chat-list-entry").performClick()
        // A long press on an entry deletes that chat, so only a remains stored.
        rule.onNodeWithText("说过的狗").performTouchInput { longClick() }
        rule.waitUntil(3_000) { shown("说过的狗") == 0 }
        assertEquals(listOf("a"), ChatStore.all(app).map { it.id })
        rule.onNodeWithTag("chatlist-new").performClick()
        waitShown("你来啦")
        assertEquals(0, shown("猫很好"))
        // header: new, her, close
        say("新的一段")
        waitReply()
        // chat-new starts a fresh chat, so the line just said disappears from the screen.
        rule.onNodeWithTag("chat-new").performClick()
        rule.waitUntil(3_000) { shown("新的一段") == 0 }
        rule.onNodeWithTag("chat-her").performClick()
        waitShown("她是谁")
        // Back from her screen returns to the chat, not to home.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("chat-her").assertExists()
        // close: the header's top-left button
        val all = rule.onAllNodes(hasClickAction())
        // The clickable node with the smallest left + top is taken as the close button.
        all[all.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.left + it.value.boundsInRoot.top }.index].performClick()
        rule.onNodeWithTag("chat-orb").assertExists()
    }

    @Test
    fun herScreenShowsSelfMemoriesAndJournals() {
        // The data is written before launch, so her screen reads it as it opens.
        Self.add(app, 0, "叫他阿远"); Self.add(app, 1, "他不喜欢被催")
        Memory.add(app, "生日", "他三月五号生日", 3)
        Brain.appendJournal(app, "今天聊了天气")
        open()
        rule.onNodeWithTag("chat-her").performClick()
        waitShown("叫他阿远")
        waitShown("他不喜欢被催")
        waitShown("今天聊了天气")
        // Memo rows are tagged memo-<path>; scrolling brings the single memo into view before the
        // tap opens its body.
        rule.onNodeWithTag("memo-${Memory.list(app).single().path}").performScrollTo().performClick()
        waitShown("他三月五号生日")
        rule.onNodeWithTag("memo-body").assertExists()
    }

    /** A model that holds each chat reply until released: "回复1", "回复2", … as SSE. */
    class GatedModel : AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, and url aims the app's chat requests at it.
         */
        private val server = ServerSocket(0)
        private val permits = Semaphore(0)
        val asked = AtomicInteger()
        val url = "http://127.0.0.1:${server.localPort}/chat/completions"
        fun release(n: Int = 1) = permits.release(n)

        init {
            // Accepts on a daemon thread and answers each connection on its own thread, so a held
            // reply does not block later requests; the loop ends once close shuts the socket.
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { s.use { answer(it) } }
                }
            }
        }

        private fun answer(s: java.net.Socket) {
            val inp = s.getInputStream().buffered()
            val head = StringBuilder()
            // Reads the header byte by byte up to the blank line; end of stream returns without
            // answering.
            while (!head.endsWith("\r\n\r\n")) head.append(inp.read().takeIf { it >= 0 }?.toChar() ?: return)
            // With no Content-Length header, len is 0 and the body is empty.
            val len = Regex("(?i)content-length: *(\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
            val body = String(ByteArray(len).also { var r = 0; while (r < len) r += inp.read(it, r, len - r) }, Charsets.UTF_8)
            // Only bodies containing "thinking" are counted and held, each getting the next number
            // and blocking until a permit; any other request gets 嗯。 at once.
            val text = if ("\"thinking\"" in body) { val n = asked.incrementAndGet(); permits.acquire(); "回复$n" } else "嗯。"
            // One content frame and then [DONE]; with Connection: close and no length, the body
            // ends when the socket closes.
            val frame = """data: {"choices":[{"delta":{"content":"$text"}}]}""" + "\n\ndata: [DONE]\n\n"
            s.getOutputStream().apply {
                write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\n" + frame).toByteArray())
                flush()
            }
        }

        /**
         * Releasing 100 permits frees any answer still blocked before the server socket is closed.
         */
        override fun close() { permits.release(100); server.close() }
    }
}
