/*
 * Tests the app's unprompted behaviour: Greeter's greeting alarms and notifications, Consolidate's
 * daily digest into Self, Memory and the Brain journal, Encounter's meet line after an absence,
 * and how Prompts chooses between PromptFeed's file and bundled assets. Before each test, the app
 * is pointed at ModelServer with a key, so model calls are served and recorded there; failure
 * cases use failNext or an empty key. Much of this work finishes off the test thread, so waitFor
 * repeatedly idles the main looper until a condition holds. Alarms aimed at GreetReceiver are told
 * apart by their intent action.
 */
package xyz.ralbedex.wangji

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertTextEquals
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import xyz.ralbedex.wangji.stubs.ModelServer

/** Her initiatives: greetings, daily consolidation, the meet line, the prompt feed — and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class InitiativesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext<Application>()
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val nm get() = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val hour = 3_600_000L
    /**
     * The five local fallback greetings; when the model fails, the posted line must be one of
     * these.
     */
    private val localGreets = setOf("在干嘛呢。", "今天有没有好好吃饭。", "刚想到你。没什么事。", "外面好像降温了，出门记得添件衣服。", "你那边现在什么声音？")

    /**
     * Runs before every test.
     */
    @Before fun model() { ModelServer.pointApp(); Prefs.setApiKey(ctx, "sk-own") }
    @After fun stop() = ModelServer.stop()

    // ---- helpers ----

    private fun waitFor(what: String, cond: () -> Boolean) {
        // A 20 s wall-clock deadline; each pass idles the main looper and sleeps 30 ms, so
        // background threads can post their results.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30)
        }
    }

    /** Alarms aimed at GreetReceiver: greetings carry no action, consolidation carries Consolidate.ACTION. */
    @Suppress("DEPRECATION")
    private fun alarms(action: String?): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(am).scheduledAlarms.filter { a ->
            val i = a.operation?.let { shadowOf(it).savedIntent }
            // Greeting alarms have a null action, so passing null matches exactly them and
            // excludes the consolidation alarm.
            i?.component?.className == GreetReceiver::class.java.name && i.action == action
        }

    /**
     * Only Greeter.CHANNEL notifications count, so plan alarms on other channels are ignored.
     */
    private fun notes(): List<Notification> = shadowOf(nm).allNotifications.filter { it.channelId == Greeter.CHANNEL }
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The content of the last message in the most recent chat, or null when there is no chat or it
     * is empty.
     */
    private fun lastSaid() = ChatStore.recent(ctx)?.msgs?.lastOrNull()?.content
    private fun chatRequests() = ModelServer.requests.count { it.first.endsWith("/chat/completions") }
    /**
     * Hour of day in the default time zone, used to check that times fall in daytime.
     */
    private fun hourOf(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.get(Calendar.HOUR_OF_DAY)

    private fun say(vararg lines: String) {
        val now = System.currentTimeMillis()
        // Lines become user messages numbered from 1, stamped one minute ago plus i ms, so they
        // keep their order.
        val msgs = lines.mapIndexed { i, l -> Ai.Msg("user", l, null, i + 1, now - 60_000L + i) }
        ChatStore.save(ctx, Chat(ChatStore.newId(), "t", now, msgs))
    }

    // ---- one test per job ----

    @Test fun startArmsGreetingsWhoseNotificationOpensTheChat_andSwitchingOffCancels() {
        // Launching and closing MainActivity is enough to arm both greeting and consolidation
        // alarms.
        ActivityScenario.launch(MainActivity::class.java).close()
        val armed = alarms(null).single()
        // Exactly one greeting alarm, set in the future at an hour from 9 to 20.
        assertTrue(armed.triggerAtMs > System.currentTimeMillis() && hourOf(armed.triggerAtMs) in 9..20)
        assertEquals(AlarmManager.INTERVAL_DAY, alarms(Consolidate.ACTION).single().intervalMs)   // daily consolidation armed too

        shadowOf(am).fireAlarm(armed)
        waitFor("greeting notification") { notes().isNotEmpty() }
        val n = notes().single()
        val line = text(n)
        assertTrue(line, line.contains("我在"))                       // the stand-in's greeting, not a local line
        assertEquals(line, lastSaid())                                 // also written into the chat
        // Firing a greeting arms the next one asynchronously, so the count is polled back to one.
        waitFor("next greeting armed") { alarms(null).size == 1 }

        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("chat", false))
        // The tap intent is copied with its flags cleared before ActivityScenario launches it; the
        // chat must then show the greeting.
        ActivityScenario.launch<MainActivity>(Intent(tap).setFlags(0)).use {
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(line, substring = true).assertExists() }.isSuccess }
        }

        am.cancel(armed.operation!!)                                    // a reboot clears alarms
        // A boot broadcast re-arms the cancelled greeting alarm.
        AlarmReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms(null).size)

        // With greetings switched off, ensure removes the armed greeting alarm.
        Prefs.setGreet(ctx, false); Greeter.ensure(ctx)
        assertTrue(alarms(null).isEmpty())
    }

    @Test fun startConsolidatesTheDaysChatsIntoSelfMemoryAndJournal() {
        // Three lines: one prefixed "规矩：", one prefixed "注意：", one plain. The checks below expect
        // the first in Self slot 0 and the second in slot 1, both without prefix, and the third as
        // a Memory title and in today's journal.
        say("规矩：以后叫我小舟", "注意：他晚上容易睡不着", "周六要去看牙医")
        assertTrue(Consolidate.due(ctx))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("consolidation") { !Consolidate.due(ctx) }
        }
        assertEquals(listOf("以后叫我小舟"), Self.items(ctx, 0))
        assertEquals(listOf("他晚上容易睡不着"), Self.items(ctx, 1))
        assertEquals(listOf("周六要去看牙医"), Memory.list(ctx).map { it.title })
        assertTrue(Brain.journal(ctx, Brain.dayKey()).contains("周六要去看牙医"))
        // The consolidation request sent to the model carried the 【每日整理】 section.
        assertTrue(ModelServer.requests.any { it.second.toString().contains("【每日整理】") })
    }

    @Test fun meetLineAfterLongAbsenceShowsOnHomeOnceAndJoinsTheChat() {
        // The last user activity was seven hours ago, long enough for a meet line on launch.
        Prefs.setLastUserAt(ctx, System.currentTimeMillis() - 7 * hour)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("meet-line").fetchSemanticsNodes().isNotEmpty() }
            // The line shown on Home is the one stored in Prefs, and it was also appended to the
            // chat.
            val line = Prefs.lastMeetLine(ctx)
            assertTrue(line, line.contains("我在"))
            compose.onNodeWithTag("meet-line").assertTextEquals(line)
            assertEquals(line, lastSaid())
        }
        // A second maybe call on the same day must neither call back nor send a request; the
        // looper is idled first so any queued work would show up in the count.
        val asked = chatRequests()
        Encounter.maybe(ctx) { throw AssertionError("a second meet line the same day") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(asked, chatRequests())
    }

    @Test fun promptFeedCantReachTheRelaySoPromptsComeFromAssets() {
        // The relay cannot be reached, so refresh leaves no prompts and writes no file.
        runBlocking { PromptFeed.refresh(ctx) }
        assertNull(PromptFeed.prompts(ctx)); assertFalse(PromptFeed.promptsFile(ctx).exists())
        // Without a cloud file, the consolidate prompt comes from assets, starts with two newlines
        // and the section header, and names the journal field.
        assertTrue(Prompts.consolidate(ctx).startsWith("\n\n【每日整理】") && Prompts.consolidate(ctx).contains("\"journal\""))
        listOf(Prompts.greet(ctx), Prompts.meet(ctx), Prompts.remind(ctx)).forEach { assertTrue(it.isNotBlank()) }
        // a stored cloud file counts only when it carries @@TOOLS; then its sections win, the rest stay local
        PromptFeed.promptsFile(ctx).writeText("@@GREET\n云端问候")
        // A file lacking @@TOOLS is ignored, so the greeting stays local.
        assertFalse(Prompts.greet(ctx).contains("云端问候"))
        PromptFeed.promptsFile(ctx).writeText("@@TOOLS\nt\n@@GREET\n云端问候")
        // With @@TOOLS present, the file's GREET section wins and is prefixed with two newlines,
        // while the meet prompt stays local.
        assertEquals("\n\n云端问候", Prompts.greet(ctx))
        assertTrue(Prompts.meet(ctx).contains("【他回来了】"))
    }

    // ---- rules ----

    @Test fun greetingTimesAreDaytimeSpacedAndSkippedWhileHeIsChatting() {
        val now = System.currentTimeMillis()
        for (d in 0..6) {
            // For each of seven days there are 3 or 4 sorted greeting times, all at hours 9–20,
            // and asking again for the same day gives the same times.
            val s = Greeter.slots(now + d * 24 * hour)
            assertTrue(s.size in 3..4 && s == s.sorted() && s.all { hourOf(it) in 9..20 })
            assertEquals(s, Greeter.slots(now + d * 24 * hour))               // same day → same times
        }
        Prefs.setGreetAt(ctx, now)
        // After a greeting at `now`, the next one is at least two hours later.
        assertTrue(Greeter.next(ctx, now) >= now + 2 * hour)
        Prefs.setLastUserAt(ctx, now)                                          // he is talking right now
        // While he is chatting, fire posts nothing, sends no request and leaves greetAt untouched,
        // yet still arms the next greeting.
        runBlocking { Greeter.fire(ctx) }
        assertTrue(notes().isEmpty()); assertEquals(now, Prefs.greetAt(ctx)); assertEquals(0, chatRequests())
        assertEquals(1, alarms(null).size)                                     // the next one is armed anyway
    }

    @Test fun dueFollowsTheDay_andADayWithoutChatsIsDoneWithoutTheModel() {
        // Marking yesterday as the last consolidated day makes today due; with no chats, run
        // succeeds without any model request.
        Prefs.setLastConsolidated(ctx, Brain.dayKey(System.currentTimeMillis() - 24 * hour))
        assertTrue(Consolidate.due(ctx))
        assertTrue(runBlocking { Consolidate.run(ctx) })
        assertFalse(Consolidate.due(ctx)); assertEquals(0, chatRequests())
    }

    @Test fun extractJsonCutsTheObjectOutOfTheTextAroundIt() {
        // The JSON object is cut out of fenced, chatty text; text without braces, or with them
        // reversed, gives null.
        assertEquals("""{"rules":["a"],"m":{"x":1}}""", Consolidate.extractJson("好的，整理如下：\n```json\n{\"rules\":[\"a\"],\"m\":{\"x\":1}}\n```\n就这些。"))
        assertNull(Consolidate.extractJson("今天没什么可记的。"))
        assertNull(Consolidate.extractJson("} 反了 {"))
    }

    @Test fun whenTheModelFails() {
        // greeting: a local line instead, still posted and written to the chat
        ModelServer.failNext(401)
        // failNext(401) makes the next model request fail, so fire falls back to a local line,
        // which is still posted and saved to the chat.
        runBlocking { Greeter.fire(ctx) }
        val line = text(notes().single())
        assertTrue(line, line in localGreets); assertEquals(line, lastSaid())
        // consolidation: nothing written, the day stays due for the next try
        say("规矩：早点睡")
        // With the model failing, run returns false, writes nothing to Self and leaves the day
        // due.
        ModelServer.failNext(401)
        assertFalse(runBlocking { Consolidate.run(ctx) })
        assertTrue(Consolidate.due(ctx)); assertTrue(Self.items(ctx, 0).isEmpty())
        // meet without any way to the model: the local line for the time away
        Prefs.setApiKey(ctx, ""); Prefs.setLastProactiveAt(ctx, 0)
        // With an empty key and the last proactive time cleared, a ten-hour absence yields
        // Ai.localMeet for ten hours through the callback.
        Prefs.setLastUserAt(ctx, System.currentTimeMillis() - 10 * hour)
        var met = ""
        Encounter.maybe(ctx) { met = it }
        waitFor("local meet line") { met.isNotEmpty() }
        assertEquals(Ai.localMeet(10 * hour), met)
    }
}
