/*
 * Checks the import and export rules directly on the Robolectric application context, without any
 * UI. Importer.apply takes free text that holds a JSON object and returns a Done count. Rules are
 * then expected in Self list 0, notes in Self list 1 and memos in Memory. The tests pin its
 * parsing, caps, de-duplication and level clamping through those counts and the stored items.
 * Importer.run must stop before any model request, Perms.items must follow the shadowed system
 * services, and Export.snapshot must write JSON that the importer reads back.
 */
package xyz.ralbedex.wangji

import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

/** The rules under the settings jobs: Importer.apply's parsing and limits, Export's content. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun importAcceptsStringsOrListsAndStripsBullets() {
        // The object sits between prose on both sides, so apply has to find it inside the text;
        // rules may be a single string and notes a list, and the empty note is the one skipped
        // item.
        val d = Importer.apply(ctx, """整理好了：
            {"rules":"- 早上八点前别叫我","notes":["1. 他不吃香菜","• 说话  别太长\n 要直接",""],
             "memos":[{"title":"猫","body":"他养了一只橘猫"}]} 就这些""")!!
        assertEquals(listOf("早上八点前别叫我"), Self.items(ctx, 0))
        // Bullet and number prefixes are stripped and whitespace runs, the newline included,
        // collapse to one space: '• 说话  别太长\n 要直接' becomes '说话 别太长 要直接'.
        assertEquals(listOf("他不吃香菜", "说话 别太长 要直接"), Self.items(ctx, 1))
        assertEquals(Importer.Done(rules = 1, notes = 2, memos = 1, updated = 0, skipped = 1), d)
        assertEquals(2, Memory.list(ctx).single().level)   // no level given → 2
        // Both text with no object and a malformed object give null, not an empty Done.
        assertNull(Importer.apply(ctx, "没法整理"))
        assertNull(Importer.apply(ctx, "{rules: [oops}"))
    }

    @Test
    fun importCapsDuplicatesAndLevels() {
        // An existing memo titled 旧事 at level 1, so the import's 旧事 entry counts as updated
        // instead of new.
        Memory.add(ctx, "旧事", "旧的说法", 1)
        val rules = JSONArray((1..25).map { "规矩$it" })
        val memos = JSONArray("""[{"title":"高","body":"b","level":9},{"title":"低","body":"b","level":0},
            {"title":"高","body":"again"},{"title":"","body":"x"},{"title":"空","body":""},
            {"title":"旧事","body":"新的说法","level":2},"not an object"]""")
        val raw = JSONObject().put("rules", rules)
            .put("notes", JSONArray(listOf("同一条", "同一条", "长".repeat(200)))).put("memos", memos)
        // Of the seven memo entries, the rejected four are the second 高, the blank title, the
        // blank body and the plain string. 旧事 updates the existing memo, which leaves 3 new memos
        // and 1 update.
        val d = Importer.apply(ctx, raw.toString())!!
        // 5 over the rule cap, 1 duplicate note, 4 rejected memos
        assertEquals(Importer.Done(rules = 20, notes = 2, memos = 3, updated = 1, skipped = 10), d)
        assertEquals((1..20).map { "规矩$it" }, Self.items(ctx, 0))
        // The two identical notes collapse to one, so the 200-character note is the second entry,
        // expected cut to 120 characters.
        assertEquals(120, Self.items(ctx, 1)[1].length)
        // Levels are expected clamped into 1..3: 9 becomes 3 and 0 becomes 1. The old 旧事 at level
        // 1 takes the imported 2.
        assertEquals(mapOf("高" to 3, "低" to 1, "旧事" to 2), Memory.list(ctx).associate { it.title to it.level })
        val old = Memory.list(ctx).first { it.title == "旧事" }
        assertTrue(Memory.read(ctx, old.path)!!.contains("新的说法"))

        // a second run of the same rules adds nothing: all skipped, nothing new
        val again = Importer.apply(ctx, JSONObject().put("rules", rules).toString())!!
        assertEquals(0, again.total); assertEquals(25, again.skipped)
        // 62 distinct new memos in one import are expected to yield memos = 60, so two are held
        // back by a cap.
        val many = JSONArray((0 until 62).map { JSONObject().put("title", "m$it").put("body", "b") })
        assertEquals(60, Importer.apply(ctx, JSONObject().put("memos", many).toString())!!.memos)
    }

    @Test
    fun importOfNothingStopsBeforeTheModel() = runBlocking {
        // Whitespace-only text fails with its own message. Real text with no route (no own key, no
        // login) fails with the retry message instead.
        assertEquals(Importer.Outcome(false, "没读到内容。"), Importer.run(ctx, "  \n ") {})
        // no own key and no login: no route, so the model is never asked
        assertEquals(Importer.Outcome(false, "整理没成，再试一次。"), Importer.run(ctx, "记住：周五交房租") {})
    }

    @Test
    fun permItemsFollowTheSystemState() {
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val pm = shadowOf(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Sets all three shadowed system states together, so one call turns notifications, exact
        // alarms and the battery-optimization exemption all on or all off.
        fun set(on: Boolean) {
            nm.setNotificationsEnabled(on); ShadowAlarmManager.setCanScheduleExactAlarms(on)
            pm.setIgnoringBatteryOptimizations(ctx.packageName, on)
        }
        // Maps each item's title to its ok value, which can be null, as the 自启动 check shows.
        fun ok() = Perms.items(ctx).associate { it.title to it.ok }
        set(false)
        assertEquals(listOf(false, false, false), ok().let { listOf(it["通知"], it["准时闹钟"], it["不被省电优化"]) })
        assertFalse(Perms.batteryOk(ctx))
        set(true)
        assertEquals(listOf(true, true, true), ok().let { listOf(it["通知"], it["准时闹钟"], it["不被省电优化"]) })
        assertTrue(Perms.batteryOk(ctx))
        assertNull(ok().getValue("自启动"))   // only "看看", never counted as off
    }

    @Test
    fun exportHoldsTheUsersDataInTheImportShape() {
        Self.add(ctx, 0, "规矩A"); Self.add(ctx, 1, "经验B")
        Memory.add(ctx, "生日", "三月三号", 3)
        Store.add(ctx, Plan(text = "买菜", windowStart = 1_000L, windowEnd = 2_000L))
        ChatStore.save(ctx, Chat("c1", "第一次", 5L, listOf(Ai.Msg("user", "你好", seq = 1))))
        // An API key is stored so that the snapshot can be checked to leave it out.
        Prefs.setApiKey(ctx, "sk-secret-9999")

        val text = Export.snapshot(ctx)
        val o = JSONObject(text)
        assertEquals("3.0", o.getString("version"))
        assertEquals("规矩A", o.getJSONArray("rules").getString(0))
        assertEquals("经验B", o.getJSONArray("notes").getString(0))
        val memo = o.getJSONArray("memos").getJSONObject(0)
        assertEquals(listOf("生日", "三月三号", 3), listOf(memo.getString("title"), memo.getString("body"), memo.getInt("level")))
        assertEquals("买菜", o.getJSONArray("plans").getJSONObject(0).getString("text"))
        assertEquals("你好", o.getJSONArray("chats").getJSONObject(0).getJSONArray("msgs").getJSONObject(0).getString("content"))
        assertFalse(text.contains("sk-secret"))
        // The name is expected as wangji-, a yyyy-MM-dd date, six time digits and .json.
        assertTrue(Export.fileName().matches(Regex("wangji-\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.json")))

        // the backup goes back in through the importer
        File(ctx.filesDir, "brain").deleteRecursively()
        assertEquals(3, Importer.apply(ctx, text)!!.total)
        assertEquals(listOf("规矩A"), Self.items(ctx, 0))
        assertEquals(3, Memory.list(ctx).single { it.title == "生日" }.level)
    }
}
