/*
 * Drives the app end to end under Robolectric at a fixed 411×891 dp screen, so node bounds can be
 * compared across recompositions. Each test seeds state directly through Scheduler, Store,
 * ChatStore or Prefs, then launches MainActivity or AlarmActivity with ActivityScenario. It acts
 * on Compose semantics nodes and checks the stored plans and the shadow AlarmManager. A plan's
 * alarm is found by the Scheduler.EXTRA_ID string in the alarm's saved PendingIntent. Launched
 * activities are read from the shadow application's queue, which started() drains, so a test calls
 * it once to discard earlier launches before the action it checks. ModelServer is stopped after
 * every test.
 */
package xyz.ralbedex.wangji

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import xyz.ralbedex.wangji.stubs.ModelServer

/** Plans and alarms through the app's own screens: Home, Composer, PlanScreen, the alarm, History, Palette. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTest {
    /**
     * The empty rule launches nothing itself; it attaches to whatever Compose content the
     * ActivityScenario launched below shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext<Application>()
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * One minute in milliseconds; plan offsets and window lengths are given in minutes and scaled
     * by this, so inMin = 120 puts a start 7_200_000 ms from now.
     */
    private val min = 60_000L

    /**
     * Runs after every test, including tests that never pointed the app at ModelServer.
     */
    @After fun stop() = ModelServer.stop()

    /**
     * Waiting for idle lets the first frame compose before any node query runs.
     */
    private fun home(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /**
     * Back goes through the activity's OnBackPressedDispatcher, so Compose back handlers see it,
     * and the wait lets the resulting recomposition finish before the next assertion.
     */
    private fun back(s: ActivityScenario<*>) { s.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    /** The armed alarm of one plan (Greeter's alarms carry no plan id). */
    @Suppress("DEPRECATION")
    private fun alarmOf(id: String): ShadowAlarmManager.ScheduledAlarm? =
        shadowOf(am).scheduledAlarms.firstOrNull { a -> a.operation?.let { shadowOf(it).savedIntent.getStringExtra(Scheduler.EXTRA_ID) } == id }

    /**
     * Builds a window starting inMin minutes from now and lasting `window` minutes (default 30),
     * schedules it, then reads the stored copy back so the caller gets its id and scheduledAt;
     * e.g. plan("x", 120) gives windowStart = now + 7_200_000 and windowEnd = windowStart +
     * 1_800_000. Texts must differ within a test, because the first pending plan with that text is
     * returned.
     */
    private fun plan(text: String, inMin: Long, window: Long = 30, repeat: String = "none"): Plan {
        val start = System.currentTimeMillis() + inMin * min
        Scheduler.schedule(ctx, Plan(text = text, windowStart = start, windowEnd = start + window * min, repeat = repeat))
        return Store.pending(ctx).first { it.text == text }
    }

    /**
     * nextStartedActivity removes each launch it returns and yields null when the queue is empty,
     * so the sequence both lists and clears all launches since the last call.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.toList()

    // ---- Home ----

    @Test fun startShowsTheHomeScreen() {
        home()
        compose.onNodeWithText("忘迹").assertExists()
        compose.onNodeWithTag("chat-orb").assertExists()
        compose.onNodeWithText(Prefs.DEFAULT_HERO_TITLE).assertExists()
        // Counts clickable nodes rather than naming them, so it only proves that at least three
        // exist.
        assertTrue(compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size >= 3)   // logo, orb, +
    }

    @Test fun logoOpensSettings_backReturnsHome_orbOpensRecentChat() {
        // Seeds one saved chat with a single user message, so the orb has a recent chat to open
        // and its text can be found afterwards.
        ChatStore.save(ctx, Chat(ChatStore.newId(), "t", System.currentTimeMillis(),
            listOf(Ai.Msg("user", "昨天说到的那本书", null, 1, System.currentTimeMillis()))))
        val s = home()
        // Relies on the logo being the first clickable node in semantics order; the settings and
        // history tests make the same assumption.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()       // the logo
        compose.onNodeWithText("叫得醒你").assertExists()
        back(s)
        compose.onNodeWithTag("chat-orb").assertExists().performClick()
        compose.onNodeWithText("昨天说到的那本书", substring = true).assertExists()
        back(s)
        compose.onNodeWithTag("chat-orb").assertExists()
    }

    @Test fun permHintNamesTheOffItemAndOpensItsPage() {
        // Exact alarms are off while battery optimisation is ignored and notifications are
        // enabled, so exact alarms are the only item off and the hint must open that permission's
        // page for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        home()
        // Discards launches made during startup, so single() below sees only the hint's launch.
        started()
        compose.onNodeWithTag("perm-hint").performClick()     // the first item that is off
        val i = started().single()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.action)
        assertEquals("package:${ctx.packageName}", i.dataString)
    }

    @Test fun longPressEditsHeroInPlace_tapOutsideEndsAndSaves() {
        home()
        // The left edge is recorded before the long press, so the check after editing can tell
        // whether the hero returned to its resting size.
        val left = compose.onNodeWithText(Prefs.DEFAULT_HERO_TITLE).fetchSemanticsNode().boundsInRoot.left
        compose.onNodeWithText(Prefs.DEFAULT_HERO_TITLE).performTouchInput { longClick(durationMillis = 900) }
        compose.onNode(hasSetTextAction() and hasText(Prefs.DEFAULT_HERO_TITLE)).performTextReplacement("今天先这样")
        compose.onNodeWithText("忘迹").performClick()                          // outside the hero
        // No node with a set-text action remaining means editing ended when the tap landed outside
        // the hero.
        assertEquals(0, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        // the hero is back at full size, not left at its pressed scale
        assertEquals(left, compose.onNodeWithText("今天先这样").fetchSemanticsNode().boundsInRoot.left)
        assertEquals("今天先这样", Prefs.heroTitle(ctx))
    }

    @Test fun planCardOpensPlan_deleteCancelsAndRecordsClose() {
        val p = plan("给猫换水", 120)
        val s = home()
        compose.onNodeWithTag("plan-${p.id}").performClick()
        compose.onNodeWithText("一件事").assertExists()
        compose.onNodeWithText("给猫换水").assertExists()
        back(s)
        // A long press on the card removes the plan at once; the card vanishes, and the plan stays
        // in Store with status "removed" and a closedAt time instead of being erased.
        compose.onNodeWithTag("plan-${p.id}").performTouchInput { longClick() }
        compose.onNodeWithTag("plan-${p.id}").assertDoesNotExist()
        val gone = Store.get(ctx, p.id)!!
        assertEquals("removed", gone.status)
        assertTrue(gone.closedAt > 0)
        // Removing a plan also cancels its alarm, so alarmOf finds nothing.
        assertNull(alarmOf(p.id))
        compose.onNodeWithText(Prefs.DEFAULT_HERO_TITLE).assertExists()       // no plans left → hero
    }

    @Test fun leftSwipeOpensReminders_upcomingByStart_tapOpensPlan() {
        val late = plan("晚点去取快递", 300)
        val early = plan("先回个电话", 60)
        // Completing the third plan moves it to the finished part of the sheet, whose lazy-list
        // keys start with "d-"; upcoming entries use "u-".
        val done = plan("早就做完的", 10).also { Scheduler.complete(ctx, it) }
        home()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithTag("reminders-sheet").assertExists()
        // The early plan is created after the late one, so its higher position shows that ordering
        // follows start time, not insertion order.
        val top = { id: String -> compose.onNodeWithTag("sheet-$id").fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(early.id) < top(late.id))
        // The last scroll-to-key node is taken as the sheet's list; scrolling by key composes
        // items that may be off screen before they are queried.
        compose.onAllNodes(hasScrollToKeyAction()).onLast().performScrollToKey("d-${done.id}")
        compose.onNodeWithText("做完了 · ", substring = true).assertExists()
        compose.onAllNodes(hasScrollToKeyAction()).onLast().performScrollToKey("u-${late.id}")
        compose.onNodeWithTag("sheet-${late.id}").performClick()
        compose.onNodeWithText("一件事").assertExists()
        compose.onNodeWithText("晚点去取快递").assertExists()
    }

    // ---- Composer ----

    @Test fun composerWheelsAndPreview_handToHerSchedulesAndHomeListsIt() {
        home()
        // Relies on the + button being the last clickable node on Home.
        compose.onAllNodes(hasClickAction()).onLast().performClick()          // the + button
        compose.onNodeWithText("记一件").assertExists()
        compose.onNodeWithText("写点什么").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("买牛奶")
        compose.onNodeWithText("1 小时").performClick()
        compose.onNodeWithText("每天").performClick()
        compose.waitForIdle()
        // The preview's Text semantics may hold several strings, so they are joined before the
        // pattern below is matched.
        val preview = compose.onNodeWithTag("composer-preview").fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        assertTrue(preview, Regex("""会在 \d\d:\d\d 到 \d\d:\d\d 之间来找你""").matches(preview))
        val before = System.currentTimeMillis()
        compose.onNodeWithText("交给她").performClick()
        val p = Store.pending(ctx).single()
        assertEquals("买牛奶", p.text)
        assertEquals("daily", p.repeat)
        assertEquals(60 * min, p.windowEnd - p.windowStart)
        // The window should start about now; one minute of slack before and two after absorbs the
        // time between `before` and the tap.
        assertTrue(p.windowStart in before - min..before + 2 * min)
        assertTrue(p.scheduledAt in p.windowStart..p.windowEnd)
        // The trigger time is picked inside the window, and the armed alarm fires exactly at that
        // stored scheduledAt.
        assertEquals(p.scheduledAt, alarmOf(p.id)!!.triggerAtMs)
        compose.onNodeWithTag("plan-${p.id}").assertExists()
    }

    // ---- PlanScreen ----

    @Test fun planDoneSchedulesNextRepeat_rescheduleUsesNewWindow() {
        val daily = plan("吃维生素", 120, repeat = "daily")
        val once = plan("交房租", 180)
        val s = home()
        compose.onNodeWithTag("plan-${daily.id}").performClick()
        compose.onNodeWithTag("plan-done").performClick()
        assertEquals("done", Store.get(ctx, daily.id)!!.status)
        val next = Store.pending(ctx).single { it.text == "吃维生素" }
        // Completing a daily plan creates a new pending plan whose window starts exactly 24 × 60
        // minutes after the old one.
        assertEquals(daily.windowStart + 24 * 60 * min, next.windowStart)
        compose.onNodeWithTag("plan-${next.id}").assertExists()
        assertNotNull(alarmOf(next.id))

        compose.onNodeWithTag("plan-${once.id}").performClick()
        // Picking "1 小时" on the plan screen sets the new window length used by reschedule.
        compose.onNodeWithText("1 小时").performClick()
        compose.onNodeWithTag("plan-reschedule").performClick()
        val moved = Store.get(ctx, once.id)!!
        assertEquals(60 * min, moved.windowEnd - moved.windowStart)
        // Start times are compared in whole minutes: rescheduling keeps the start minute and only
        // changes the length from 30 to 60 minutes.
        assertEquals(once.windowStart / min, moved.windowStart / min)
        assertTrue(moved.scheduledAt in moved.windowStart..moved.windowEnd)
        assertEquals(moved.scheduledAt, alarmOf(once.id)!!.triggerAtMs)
        compose.onNodeWithText("一件事").assertDoesNotExist()
        s.close()
    }

    // ---- Alarm ----

    private fun fire(p: Plan): Intent {
        // Clears earlier launches, fires the plan's armed alarm through the shadow AlarmManager,
        // runs the main looper so the receiver's work is done, then returns the single
        // AlarmActivity launch; alarmOf(p.id)!! throws if the plan has no alarm.
        started()
        shadowOf(am).fireAlarm(alarmOf(p.id)!!)
        shadowOf(Looper.getMainLooper()).idle()
        return started().single { it.component?.className == AlarmActivity::class.java.name }
    }

    @Test fun firedAlarmShowsAlarmScreenWithRemindLine_doneCompletes() {
        // With ModelServer as the endpoint and a key set, the alarm screen's model request goes to
        // ModelServer and is recorded in its request list.
        ModelServer.pointApp(); Prefs.setApiKey(ctx, "sk-own")
        val p = plan("去把衣服收了", 5)
        val i = fire(p)
        assertEquals(p.id, i.getStringExtra(Scheduler.EXTRA_ID))
        // The alarm posts a notification on Scheduler.CHANNEL carrying a full-screen intent and
        // the plan text.
        val note = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == Scheduler.CHANNEL }
        assertNotNull(note.fullScreenIntent)
        assertEquals("去把衣服收了", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val s = ActivityScenario.launch<AlarmActivity>(i)
        // The screen fills in asynchronously, so the test polls for up to 10 s until two nodes
        // carry the plan text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("去把衣服收了").fetchSemanticsNodes().size == 2 }
        // Only the first three characters of the hour-minute string are matched, e.g.
        // "14:05".take(3) = "14:", so a minute rolling over during the test does not fail it.
        compose.onNodeWithText(TimeFmt.hm(System.currentTimeMillis()).take(3), substring = true).assertExists()
        assertTrue(ModelServer.requests.any { it.first.endsWith("/chat/completions") && "去把衣服收了" in it.second.toString() })
        compose.onNodeWithText("我现在去做").performClick()
        assertEquals("done", Store.get(ctx, p.id)!!.status)
        // Once done, the plan's alarm is gone.
        assertNull(alarmOf(p.id))
        s.close()
    }

    @Test fun alarmLaterAndBackSnoozeTenMinutes_withoutRouteSaysThePlanText() {
        val p = plan("把药吃了", 5)
        var s = ActivityScenario.launch<AlarmActivity>(fire(p))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("把药吃了").fetchSemanticsNodes().size == 2 }
        val t0 = System.currentTimeMillis()
        // No model is set up in this test. "Later" counts one nudge and re-arms ten minutes from
        // the tap, with one second of slack before t0.
        compose.onNodeWithText("再等一会儿").performClick()
        var q = Store.get(ctx, p.id)!!
        assertEquals(1, q.nudges)
        assertTrue(q.scheduledAt in t0 + 10 * min - 1000..System.currentTimeMillis() + 10 * min)
        assertEquals(q.scheduledAt, alarmOf(p.id)!!.triggerAtMs)
        s.close()
        // Fires the updated plan q, whose alarm is the re-armed one.
        s = ActivityScenario.launch<AlarmActivity>(fire(q))
        compose.onNodeWithText("再等一会儿").assertExists()
        // Backing out of the alarm also counts as a nudge and leaves the plan pending.
        back(s)
        q = Store.get(ctx, p.id)!!
        assertEquals(2, q.nudges)
        assertEquals("pending", q.status)
        s.close()
    }

    @Test fun settingsAlarmTestOpensTestMode() {
        home()
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        // The test entry sits lower in settings, so it is scrolled into view before the click.
        compose.onNodeWithTag("perm-test").performScrollTo().performClick()
        started()
        // The AlarmActivity launch is looked for only after the main looper clock is advanced
        // three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val i = started().single { it.component?.className == AlarmActivity::class.java.name }
        assertTrue(i.getBooleanExtra("test", false))
        val s = ActivityScenario.launch<AlarmActivity>(i)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("就是这一下", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("知道了").performClick()
        // Test mode shows its own acknowledge button and no done button.
        compose.onNodeWithText("我现在去做").assertDoesNotExist()
        s.close()
    }

    @Test fun startBootAndTimeChangeReArmEveryPendingAlarm() {
        val a = plan("周报", 90)
        val b = plan("倒垃圾", 30)
        // Cancelling both alarms mimics lost alarms; launching Home must re-arm each at its stored
        // scheduledAt.
        am.cancel(alarmOf(a.id)!!.operation!!); am.cancel(alarmOf(b.id)!!.operation!!)
        home().close()
        assertEquals(a.scheduledAt, alarmOf(a.id)!!.triggerAtMs)
        assertEquals(b.scheduledAt, alarmOf(b.id)!!.triggerAtMs)
        // Each of boot, time change and time-zone change, delivered straight to AlarmReceiver,
        // must re-arm the cancelled alarm; the action name labels any failing assertion.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            am.cancel(alarmOf(a.id)!!.operation!!)
            AlarmReceiver().onReceive(ctx, Intent(action))
            assertEquals(action, a.scheduledAt, alarmOf(a.id)?.triggerAtMs)
        }
    }

    // ---- History, Palette ----

    @Test fun historyListsDoneAndRemovedWithTimes() {
        // The done entry goes through Scheduler.complete, while the removed one is written
        // directly with Store.update; both are re-read so their closedAt is known.
        val d = plan("洗车", 30).let { Scheduler.complete(ctx, it); Store.get(ctx, it.id)!! }
        val r = plan("退订杂志", 30).let { Store.update(ctx, it.copy(status = "removed", closedAt = System.currentTimeMillis())); Store.get(ctx, it.id)!! }
        home()
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("最近处理过的事").performClick()
        compose.onNodeWithText("最近的事").assertExists()
        compose.onNodeWithText("洗车").assertExists()
        // History labels show the close time formatted by TimeFmt.mdhm.
        compose.onNodeWithText("做完了 · ${TimeFmt.mdhm(d.closedAt)}").assertExists()
        compose.onNodeWithText("退订杂志").assertExists()
        compose.onNodeWithText("删掉了 · ${TimeFmt.mdhm(r.closedAt)}").assertExists()
    }

    @Test fun palettePresetsHsvBarsAndReset() {
        home()
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.onNodeWithTag("palette-entry").performScrollTo().performClick()
        compose.onNodeWithTag("preset-1").performClick()
        // A preset applies to the live palette (Wj.current) and is saved in Prefs as well.
        assertTrue(ThemeKit.all[1].second.contentEquals(Wj.current()))
        assertTrue(ThemeKit.all[1].second.contentEquals(Prefs.palette(ctx)))
        compose.onNodeWithTag("slot-3").performScrollTo().performClick()
        compose.onNodeWithTag("editing").assertExists()
        compose.onNodeWithText("明暗").performScrollTo()                  // brings the hue bar above it into view
        val label = compose.onNodeWithText("色相").fetchSemanticsNode().boundsInRoot
        // Taps the middle of the screen width 20 dp below the hue label, where the hue bar lies;
        // halfway along the bar should give a hue near 180°.
        compose.onRoot().performTouchInput { click(androidx.compose.ui.geometry.Offset(width / 2f, label.bottom + 20.dp.toPx())) }
        val hsv = FloatArray(3); android.graphics.Color.colorToHSV(Wj.current()[3], hsv)
        // 25° of tolerance covers the bar's margins and exact tap position.
        assertEquals(180f, hsv[0], 25f)
        assertTrue(Prefs.palette(ctx)!![3] == Wj.current()[3])
        compose.onNodeWithTag("palette-reset").performScrollTo().performClick()
        // Reset clears the stored palette to null and restores Wj.defaults.
        assertNull(Prefs.palette(ctx))
        assertTrue(Wj.defaults.contentEquals(Wj.current()))
    }
}
