package xyz.ralbedex.wangji

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import xyz.ralbedex.wangji.stubs.ModelServer
import xyz.ralbedex.wangji.stubs.ShizukuStandIn

/** A phone task: from the chat, through PhoneSession's loop on the Shizuku and model stand-ins, to its outcome. */
@RunWith(RobolectricTestRunner::class)
class PhoneSessionTest {
    /**
     * The empty rule gives Compose access without launching anything, because the first test
     * launches MainActivity itself with an intent extra.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var phone: ShizukuStandIn
    /**
     * Only the chat test sets this; tearDown closes it when present.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        phone = ShizukuStandIn.install(app)
        ShadowSettings.setCanDrawOverlays(true)
        ModelServer.pointApp(); Prefs.setApiKey(app, "sk-test")
    }

    @After fun tearDown() { scenario?.close(); PhoneSession.cancel(); ModelServer.stop(); ShizukuStandIn.stop(app) }

    /** Runs the main looper until [ok] holds (20 s at most). */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Each pass idles the Robolectric main looper, so posted work runs, then sleeps 20 ms. It
        // throws "timed out" once 20 s have passed without ok becoming true.
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Gives the contents of a chat's messages, or an empty list when the chat does not exist yet.
     */
    private fun said(chatId: String) = ChatStore.get(app, chatId)?.msgs.orEmpty().map { it.content }

    /** The user text of the model's last phone step. */
    private fun lastStep(): String = ModelServer.requests.last().second["messages"].let { it as JsonArray }
        .map { it as JsonObject }.last { (it["role"] as JsonPrimitive).content == "user" }
        .let { (it["content"] as JsonPrimitive).content }

    /**
     * Walks a view tree depth-first and returns every TextView, so the card's labels and buttons
     * can be searched by text.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun phoneTaskFromTheChatTapsWhatTheGoalNamesAndReportsBack() {
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("chat", true))
        // The typed text holds both reply words and a phone_begin command with the goal of opening
        // the calendar.
        rule.onNodeWithTag("chat-input").performTextInput("""我去看看。{"do":"phone_begin","goal":"打开日历"}""")
        rule.onNodeWithTag("chat-send").performClick()
        rule.waitUntil(20_000) { ChatStore.recent(app)?.msgs.orEmpty().any { it.content.startsWith("做完了") } }

        val msgs = ChatStore.recent(app)!!.msgs.map { it.content }
        // the reply's words show once, before the outcome
        assertTrue(msgs.indexOf("我去看看。") in 0 until msgs.indexOfFirst { it.startsWith("做完了") })
        // Drains the services started on the shadow application until PhoneService is found.
        assertTrue(generateSequence { shadowOf(app as Application).nextStartedService }
            .any { it.component?.className == PhoneService::class.java.name })
        assertTrue("input tap 240 1920" in phone.commands)
        assertEquals("calendar", phone.screen)
        // the second step: the goal, what was done, and the screen it led to
        assertTrue(lastStep().startsWith("目标：打开日历\n上一步：点了「日历」\n当前：com.android.calendar\n"))
        // the open chat shows the outcome, and the next message keeps it stored
        val outcome = msgs.last { it.startsWith("做完了") }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(outcome, substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("chat-input").performTextInput("好")
        rule.onNodeWithTag("chat-send").performClick()
        // The stub's answer to 好 is 好, so the last three messages are the outcome, the user's 好
        // and the reply. This shows the outcome was stored with the chat.
        rule.waitUntil(10_000) { ChatStore.recent(app)!!.msgs.last().let { it.role == "assistant" && it.content == "好" } }
        assertEquals(listOf(outcome, "好", "好"), ChatStore.recent(app)!!.msgs.map { it.content }.takeLast(3))
    }

    @Test
    fun withoutTheCardBlockedAppsStopAndRiskyTapsAreRefused() {
        // No PhoneService is built in this test, so there is no card to ask on; reaching the
        // settings package ends the task at once.
        assertTrue(PhoneSession.start(app, "c-set", "打开设置"))
        until { said("c-set").isNotEmpty() }
        assertEquals(listOf("停下了：到了「com.android.settings」，这类应用我默认不碰。"), said("c-set"))
        assertEquals(1, phone.commands.count { it.startsWith("input tap") })   // 设置 only, nothing inside

        runBlocking { ShizukuGate.exec("input keyevent 3") }
        // The goal leads to a risky delete target. Without a card the tap is refused, yet the task
        // still ends as done, and the next step tells the model the owner did not agree.
        assertTrue(PhoneSession.start(app, "c-del", "打开日历，删除日程"))
        until { said("c-del").isNotEmpty() }
        assertTrue(said("c-del").single().startsWith("做完了"))
        assertFalse("input tap 280 2220" in phone.commands)                    // 删除日程 was never tapped
        assertTrue(lastStep().contains("上一步：主人没同意「删除日程」，没做\n"))
    }

    @Test
    fun theCardAsksOnABlockedAppAndBothStopsCancel() {
        // start needs both the overlay permission and Shizuku READY
        ShadowSettings.setCanDrawOverlays(false)
        // Start returns false without the overlay permission, and again when Shizuku is installed
        // but not granted.
        assertFalse(PhoneSession.start(app, "c-no", "打开设置"))
        ShadowSettings.setCanDrawOverlays(true)
        ShizukuStandIn.install(app, granted = false)
        assertFalse(PhoneSession.start(app, "c-no", "打开设置"))
        phone = ShizukuStandIn.install(app)

        // Creating the service posts a foreground notification with one stop action and adds
        // exactly one view, the card, to the window manager.
        val ctl = Robolectric.buildService(PhoneService::class.java).create()
        val service = ctl.get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("忘迹正在操作手机", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("停止", n.actions.single().title)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        val card = wm.views.single()

        // 设置 is tapped, then the settings app is blocked: the card asks and waits
        assertTrue(PhoneSession.start(app, "c-card", "打开设置"))
        // After the settings icon is tapped, the blocked package makes the card wait for approval,
        // naming where the phone is now.
        until { texts(card).any { it.text == "等你点头" } }
        assertTrue(texts(card).any { it.text.startsWith("现在在「com.android.settings」") })
        // Pressing 停 cancels the task: the chat gets the stopped message and the card then shows
        // done.
        texts(card).first { it.text == "停" }.performClick()
        until { said("c-card").isNotEmpty() }
        assertEquals(listOf("没做成：你叫停了。"), said("c-card"))
        until { texts(card).any { it.text == "做完了" } }

        // the notification's 停止: the same cancel, and the service stops
        assertTrue(PhoneSession.start(app, "c-stop", "打开设置"))
        until { texts(card).any { it.text == "等你点头" } }
        // A STOP intent to onStartCommand ends the task the same way and also stops the service.
        service.onStartCommand(Intent(app, PhoneService::class.java).setAction("STOP"), 0, 2)
        until { said("c-stop").isNotEmpty() }
        assertEquals(listOf("没做成：你叫停了。"), said("c-stop"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        ctl.destroy()
        // Destroying the service removes the card from the window manager.
        assertTrue(wm.views.isEmpty())
    }
}
