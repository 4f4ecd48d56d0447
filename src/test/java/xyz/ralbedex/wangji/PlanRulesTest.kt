/*
 * Checks Scheduler, Store, Plan.announceAt and TimeFmt against Robolectric's AlarmManager shadow.
 * Alarms are found by the plan id carried in each PendingIntent's saved intent. Times come from
 * Calendar with seconds and milliseconds zeroed, so windows fall on whole minutes. The tests check
 * that scheduling picks a time inside the window, that completing a repeating plan makes a new
 * pending plan at the next occurrence, and that snoozing moves the alarm and counts a nudge.
 * TimeFmt's labels for gaps, windows, days and message stamps are checked too.
 */
package xyz.ralbedex.wangji

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The rules under plans and alarms: where schedule lands, next occurrences, snooze, TimeFmt labels. */
@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext<Application>()
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val min = 60_000L
    private val day = 24 * 60 * min

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent carries EXTRA_ID equal
     * to id, or null once that alarm has been cancelled.
     */
    @Suppress("DEPRECATION")
    private fun alarmOf(id: String) =
        shadowOf(am).scheduledAlarms.firstOrNull { a -> a.operation?.let { shadowOf(it).savedIntent.getStringExtra(Scheduler.EXTRA_ID) } == id }

    /**
     * Starts from now with seconds and milliseconds zeroed, then applies the given adjustments.
     */
    private fun at(c: Calendar.() -> Unit) = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); c() }.timeInMillis
    private fun dow(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.get(Calendar.DAY_OF_WEEK)

    /** 09:00 on a Friday at least two days ahead. */
    private fun friday9() = at {
        // Skipping two days first means the result is never today or tomorrow. For example, from a
        // Thursday, two days on is Saturday, so the result is the Friday six days later.
        add(Calendar.DAY_OF_YEAR, 2)
        while (get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0)
    }

    @Test fun scheduleLandsInsideTheWindow_exactIsOnTime_alarmFallsBackWithoutExactPermission() {
        val start = System.currentTimeMillis() + 60 * min
        // stored plans that no longer read are kept aside, not written over by the next plan
        val prefs = ctx.getSharedPreferences("wangji", 0).apply { edit().putString("plans", "[{\"id\":").commit() }
        Scheduler.schedule(ctx, Plan(id = "w0", text = "t", windowStart = start, windowEnd = start))
        assertEquals("[{\"id\":", prefs.getString("plans_unreadable", null))
        // With 40 plans in one 30-minute window, every pick stays in the window, and more than one
        // distinct time shows that the pick varies.
        val picks = (1..40).map {
            Scheduler.schedule(ctx, Plan(id = "w$it", text = "t", windowStart = start, windowEnd = start + 30 * min))
            Store.get(ctx, "w$it")!!.scheduledAt
        }
        assertTrue(picks.all { it in start..start + 30 * min })
        assertTrue(picks.toSet().size > 1)
        // With exact alarms allowed, a zero-width window fires exactly at start, as an alarm
        // clock.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Scheduler.schedule(ctx, Plan(id = "x", text = "t", windowStart = start, windowEnd = start))
        assertEquals(start, Store.get(ctx, "x")!!.scheduledAt)
        assertNotNull(alarmOf("x")!!.alarmClockInfo)
        // Without the exact permission, the alarm falls back to a wake-up alarm allowed while
        // idle, still at start.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Scheduler.schedule(ctx, Plan(id = "y", text = "t", windowStart = start, windowEnd = start))
        val y = alarmOf("y")!!
        assertNull(y.alarmClockInfo)
        assertTrue(y.isAllowWhileIdle)
        assertEquals(AlarmManager.RTC_WAKEUP, y.type)
        assertEquals(start, y.triggerAtMs)
    }

    @Test fun completeGivesNextOccurrence_dailyWeekdaysWeekly_keepsWindow() {
        val fri = friday9()
        // Schedules a plan with 3 nudges and completes it. The old plan must be done, closed and
        // disarmed. Any next plan must have a new id and be pending, with nudges reset to 0 and
        // the same 15-minute window, and its alarm must be set at its scheduled time.
        fun done(repeat: String, start: Long = fri): Plan? {
            val p = Plan(text = repeat, windowStart = start, windowEnd = start + 15 * min, repeat = repeat, nudges = 3)
            Scheduler.schedule(ctx, p)
            val next = Scheduler.complete(ctx, p)
            val old = Store.get(ctx, p.id)!!
            assertEquals("done", old.status); assertTrue(old.closedAt > 0); assertNull(alarmOf(p.id))
            if (next != null) {
                assertNotEquals(p.id, next.id); assertEquals("pending", next.status); assertEquals(0, next.nudges)
                assertEquals(15 * min, next.windowEnd - next.windowStart)
                assertTrue(next.scheduledAt in next.windowStart..next.windowEnd)
                assertEquals(next.scheduledAt, alarmOf(next.id)!!.triggerAtMs)
            }
            return next
        }
        assertNull(done("none"))
        assertEquals(fri + day, done("daily")!!.windowStart)
        // From Friday, the next weekday is Monday, three days on; the two-hour margin allows for a
        // clock change in between.
        val mon = done("weekdays")!!.windowStart
        assertEquals(Calendar.MONDAY, dow(mon)); assertTrue(mon - fri in 3 * day - 2 * 60 * min..3 * day + 2 * 60 * min)
        assertEquals(fri + 7 * day, done("weekly")!!.windowStart)
        // overdue: rolled forward to the first occurrence after now, same time of day
        val old = at { add(Calendar.DAY_OF_YEAR, -3); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0) }
        val next = done("daily", old)!!.windowStart
        assertTrue(next > System.currentTimeMillis() && next - day <= System.currentTimeMillis())
        assertEquals(9, Calendar.getInstance().apply { timeInMillis = next }.get(Calendar.HOUR_OF_DAY))
    }

    @Test fun snoozeMovesTheAlarmAndCountsANudge_cancelDisarms_announceAtRollsRepeats() {
        val start = System.currentTimeMillis() + 5 * min
        val p = Plan(text = "t", windowStart = start, windowEnd = start + 30 * min)
        Scheduler.schedule(ctx, p)
        val t0 = System.currentTimeMillis()
        // Snoozing 10 minutes counts one nudge and moves scheduledAt and the alarm to about now
        // plus 10 minutes, leaving windowStart unchanged.
        Scheduler.snooze(ctx, Store.get(ctx, p.id)!!, 10)
        val q = Store.get(ctx, p.id)!!
        assertEquals(1, q.nudges)
        assertTrue(q.scheduledAt in t0 + 10 * min..System.currentTimeMillis() + 10 * min)
        assertEquals(start, q.windowStart)
        assertEquals(q.scheduledAt, alarmOf(p.id)!!.triggerAtMs)
        Scheduler.cancel(ctx, p.id)
        assertNull(alarmOf(p.id))

        val midnight = at { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }
        val stale = at { add(Calendar.DAY_OF_YEAR, -2); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0) }
        // At today's midnight, a daily plan from two days ago at 08:00 is announced at today's
        // 08:00, while a one-off plan keeps its stale time.
        assertEquals(midnight + 8 * 60 * min, Plan(text = "d", windowStart = stale, windowEnd = stale, scheduledAt = stale, repeat = "daily").announceAt(midnight))
        assertEquals(stale, Plan(text = "o", windowStart = stale, windowEnd = stale, scheduledAt = stale).announceAt(midnight))
    }

    @Test fun timeFmtLabels() {
        // Negative gaps read as just now. 90,061,000 ms is 25 h 1 m 1 s and shows as 1 day 1 hour,
        // dropping the minutes; 45 days reads as over a month.
        assertEquals("刚", TimeFmt.gap(-5))
        assertEquals("5 分钟", TimeFmt.gap(5 * min))
        assertEquals("1 小时 1 分", TimeFmt.gap(61 * min))
        assertEquals("2 小时", TimeFmt.gap(120 * min))
        assertEquals("1 天 1 小时", TimeFmt.gap(90_061_000))
        assertEquals("1 个多月", TimeFmt.gap(45 * day))
        // A zero time reads as never, and 3 days plus a minute ago reads as 3 days ago.
        assertEquals("还没", TimeFmt.ago(0))
        assertEquals("刚刚", TimeFmt.ago(System.currentTimeMillis()))
        assertEquals("3 天前", TimeFmt.ago(System.currentTimeMillis() - 3 * day - min))

        val nine = friday9()
        val exact = Plan(text = "t", windowStart = nine, windowEnd = nine)
        // Equal ends read as on time. An end on the same day shows only HH:mm, and an end on a
        // later day shows its full date.
        assertEquals("会在 ${TimeFmt.mdhm(nine)} 准时来找你", TimeFmt.windowLabel(exact))
        assertEquals("会在 ${TimeFmt.mdhm(nine)} 到 09:30 之间来找你", TimeFmt.windowLabel(exact.copy(windowEnd = nine + 30 * min)))
        assertEquals("会在 ${TimeFmt.mdhm(nine)} 到 ${TimeFmt.mdhm(nine + day)} 之间来找你", TimeFmt.windowLabel(exact.copy(windowEnd = nine + day)))
        // A 45-minute window maps to index 2.
        assertEquals(2, TimeFmt.windowIndexOf(exact.copy(windowEnd = nine + 45 * min)))
        assertEquals("· 工作日", TimeFmt.repeatSuffix(exact.copy(repeat = "weekdays")))
        // An unknown repeat value falls back to the one-off label.
        assertEquals("只一次", TimeFmt.repeatLabel("bogus"))

        // A negative first argument gives the already-past message saying the plan moves to one
        // minute later.
        assertEquals("这个时间已经过了，会改到一分钟后。", TimeFmt.previewLabel(-1, 12, 0, 30))
        assertEquals("会在 08:00 到 09:00 之间来找你", TimeFmt.previewLabel(1, 8, 0, 60))
        // A zero-minute window gives equal ends, and selectionOf maps the start back to (1, 8, 0).
        val (ws, we) = TimeFmt.windowAt(1, 8, 0, 0)
        assertEquals(ws, we)
        assertEquals(Triple(1, 8, 0), TimeFmt.selectionOf(ws))
        // Offsets 0 and 2 get today and day-after labels; offset 3 gets a weekday plus month/day.
        assertTrue(TimeFmt.dayLabel(0).startsWith("今天 ")); assertTrue(TimeFmt.dayLabel(2).startsWith("后天 "))
        assertTrue(TimeFmt.dayLabel(3).matches(Regex("周[一二三四五六日] \\d+/\\d+")))

        val t = nine
        // A 30-minute gap gives only the time stamp, while a 3-hour gap adds the gap. stripStamp
        // removes the leading stamp and its space.
        assertEquals("[${TimeFmt.mdhm(t)}]", TimeFmt.msgStamp(t, t - 30 * min))
        assertEquals("[${TimeFmt.mdhm(t)} · 距上条 3 小时]", TimeFmt.msgStamp(t, t - 180 * min))
        assertEquals("你好", TimeFmt.stripStamp(TimeFmt.msgStamp(t, t - 180 * min) + " 你好"))
    }
}
