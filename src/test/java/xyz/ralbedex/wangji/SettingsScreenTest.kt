/*
 * Runs MainActivity under Robolectric and walks each settings job as a user would, finding
 * unlabeled controls by their position beside a text. System pages are driven through Robolectric
 * shadows. Document picks for export and import are answered with receiveResult, after a stream
 * for the URI is registered with the shadow content resolver. Started activities are drained
 * before a tap, so that later only the tap's intents are seen. A lifecycle dip to STARTED and back
 * to RESUMED stands for a return from a system page, after which the screen must re-read
 * permissions and the next plan. Tests needing a model answer point the app at ModelServer with an
 * own key, and the @After hook stops that server after every test.
 */
package xyz.ralbedex.wangji

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ralbedex.wangji.stubs.ModelServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Each job of the settings screen, reached as a user does: app start → logo → 设置. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = rule.activity

    @After fun stopModel() = ModelServer.stop()

    // ---- helpers ----

    /** The clickable node in the same row as [text], left or right of it (logo, switches). */
    private fun beside(text: String, left: Boolean): SemanticsNodeInteraction {
        // substring = true lets a row be found by part of its label.
        val node = rule.onAllNodesWithText(text, substring = true)[0]
        runCatching { node.performScrollTo() }   // the home row does not scroll
        val t = node.fetchSemanticsNode().boundsInRoot
        val all = rule.onAllNodes(hasClickAction())
        // A node counts as beside the text when their vertical spans overlap (its top above the
        // text's bottom and its bottom below the text's top) and it lies wholly on the chosen
        // side; the first such node in semantics order wins.
        val i = all.fetchSemanticsNodes().indexOfFirst { n ->
            val b = n.boundsInRoot
            b.top < t.bottom && b.bottom > t.top && (if (left) b.right <= t.left else b.left >= t.right)
        }
        return all[i]
    }

    private fun openSettings() {
        beside("忘迹", left = true).performClick()
        // The settings title must exist before any row is tapped.
        rule.onNodeWithText("设置").assertExists()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches by substring, so a status line such as '写入：…' is caught by its prefix alone.
     */
    private fun waitText(text: String, ms: Long = 10_000) = rule.waitUntil(ms) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Away to a system page and back. */
    private fun resume() {
        // Dropping only to STARTED pauses the activity without stopping it; going back to RESUMED
        // runs the resume path that the screen is expected to re-read on.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /**
     * Drains every activity started so far. Calling it once before a tap empties the queue, so the
     * next call returns only what the tap started.
     */
    private fun started(): List<Intent> =
        generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()

    // ---- rows ----

    @Test
    fun historyAndPaletteRowsOpenTheirScreens() {
        openSettings()
        tap("最近处理过的事")
        rule.onNodeWithText("最近的事").assertExists()
        // Back from the history screen to settings so the palette row can be reached.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("palette-entry").performScrollTo().performClick()
        rule.onNodeWithTag("palette-reset").assertExists()
    }

    @Test
    fun gearAndBackgroundAreAppliedAndSaved() {
        openSettings()
        rule.onNodeWithTag("gear-0").performScrollTo().performClick()
        // One tap must both apply the gear to the running Motion state and save its index in
        // Prefs; bg-2 must do the same for the PLAIN background.
        assertEquals(Motion.Gear.all[0], Motion.gear)
        assertEquals(0, Prefs.motionGear(ctx))
        rule.onNodeWithTag("bg-2").performScrollTo().performClick()
        assertEquals(Look.PLAIN, Look.bgStyle)
        assertEquals(Look.PLAIN, Prefs.bgStyle(ctx))
    }

    @Test
    fun exportWritesTheSnapshotToTheChosenFile() {
        Self.add(ctx, 0, "早点睡")
        openSettings()
        rule.onNodeWithTag("export-data").performScrollTo().performClick()
        // The export row asks for a target file with ACTION_CREATE_DOCUMENT, suggesting a
        // wangji-*.json title.
        val ask = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.action)
        assertTrue(ask.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("wangji-.*\\.json")))
        val uri = Uri.parse("content://docs/backup.json")
        val out = ByteArrayOutputStream()
        // The stream is registered before the result is delivered, so the write that follows the
        // result lands in out.
        shadowOf(ctx.contentResolver).registerOutputStream(uri, out)
        shadowOf(rule.activity).receiveResult(ask, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        val o = JSONObject(out.toString("UTF-8"))
        assertEquals("早点睡", o.getJSONArray("rules").getString(0))
        assertEquals("3.0", o.getString("version"))
    }

    @Test
    fun importFromFileGoesThroughTheModelAndIsWritten() {
        // An own key plus a pointed Ai.baseUrl is what lets the app route the import to the local
        // server.
        ModelServer.pointApp(); Prefs.setApiKey(ctx, "sk-test")
        openSettings()
        rule.onNodeWithTag("import-file").performScrollTo().performClick()
        val ask = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.action)
        val uri = Uri.parse("content://docs/notes.txt")
        shadowOf(ctx.contentResolver).registerInputStream(uri,
            ByteArrayInputStream("规矩：早上别叫我\n注意：他怕冷\n周六去看外婆".toByteArray()))
        shadowOf(rule.activity).receiveResult(ask, Activity.RESULT_OK, Intent().setData(uri))
        waitText("写入：")
        rule.onNodeWithText("写入：1 条规矩、1 条经验、1 条记忆。").assertExists()
        assertEquals(listOf("早上别叫我"), Self.items(ctx, 0))
        assertEquals(listOf("他怕冷"), Self.items(ctx, 1))
        assertEquals("周六去看外婆", Memory.list(ctx).single().title)
        // The last POST recorded by the server is the import request: its body must carry the
        // import marker and the file's text.
        val sent = ModelServer.requests.last().second.toString()
        assertTrue(sent.contains("【导入整理】") && sent.contains("周六去看外婆"))
    }

    @Test
    fun pasteImportReportsFailureThenWrites() {
        openSettings()
        tap("粘贴要记住的内容")
        rule.onNodeWithText("把要她记住的内容贴进来…").performTextInput("规矩：少说废话\n朋友小林下月结婚")
        // no own key and no account: the model cannot be asked, the text stays
        rule.onNodeWithTag("import-apply").performScrollTo().performClick()
        // This first attempt fails before any server is set up. The text stays in the field, so
        // the second tap sends it again.
        waitText("整理没成，再试一次。")
        ModelServer.pointApp(); Prefs.setApiKey(ctx, "sk-test")
        rule.onNodeWithTag("import-apply").performScrollTo().performClick()
        waitText("写入：")
        rule.onNodeWithText("写入：1 条规矩、1 条记忆。").assertExists()
        rule.onNodeWithTag("import-apply").assertDoesNotExist()   // panel closed on success
        assertEquals(listOf("少说废话"), Self.items(ctx, 0))
    }

    // ---- own key ----

    @Test
    fun ownKeyIsSavedTrimmedMaskedAndRoutesChat() {
        openSettings()
        // Two leading spaces are typed: the saved key is expected trimmed, while the field itself
        // keeps them, as the unmasked text below shows.
        rule.onNodeWithText("sk-...").performScrollTo().performTextInput("  sk-test-1234")
        assertEquals("sk-test-1234", Prefs.ownApiKey(ctx))
        // what the field draws: dots until 点一下显示
        fun drawn(): String {
            val out = mutableListOf<TextLayoutResult>()
            rule.onNode(hasSetTextAction() and hasText("sk-test-1234", substring = true)).fetchSemanticsNode()
                .config[SemanticsActions.GetTextLayoutResult].action!!(out)
            return out[0].layoutInput.text.text
        }
        // Fourteen dots for the 14 characters of '  sk-test-1234', spaces included, so the mask
        // covers the raw field text.
        assertEquals("\u2022".repeat(14), drawn())
        tap("点一下显示")
        rule.onNodeWithText("点一下隐藏").assertExists()
        assertEquals("  sk-test-1234", drawn())
        rule.onNodeWithTag("build-info").assertTextContains("key 尾号 1234 · 来源：自填", substring = true)
        ModelServer.pointApp()
        assertEquals(Ai.Route(Ai.baseUrl, "sk-test-1234", false), Ai.route(ctx))
    }

    // ---- switches, permissions, reminders, errors, version ----

    @Test
    fun greetingAndThinkingSwitches() {
        val am = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // An alarm counts as the greeting when its PendingIntent's saved intent targets
        // GreetReceiver and has no action; alarms to that receiver that carry an action are not
        // counted.
        fun greetArmed() = am.scheduledAlarms.mapNotNull { it.operation?.let { pi -> shadowOf(pi).savedIntent } }
            .any { it.component?.className == GreetReceiver::class.java.name && it.action == null }
        openSettings()
        assertTrue(greetArmed())   // armed at start
        beside("白天三到四次", left = false).performClick()
        assertFalse(Prefs.greetEnabled(ctx)); assertFalse(greetArmed())
        beside("白天三到四次", left = false).performClick()
        assertTrue(Prefs.greetEnabled(ctx)); assertTrue(greetArmed())
        // The test does not fix the starting value of thinking, so only the flip is checked.
        val before = Prefs.thinkingEnabled(ctx)
        beside("先想一遍再回答", left = false).performClick()
        assertEquals(!before, Prefs.thinkingEnabled(ctx))
    }

    @Test
    fun permissionRowsOpenTheSystemPageAndAreReReadOnResume() {
        openSettings()
        // Counts the '去开' buttons, expected one per permission still off, then drains started
        // activities so that only the tap's intent is looked at.
        val off = rule.onAllNodesWithText("去开").fetchSemanticsNodes().size
        started()
        tap("不被省电优化")
        assertTrue(started().any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        // Granting the exemption in the shadow and then resuming should remove exactly one '去开'.
        shadowOf(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(ctx.packageName, true)
        resume()
        assertEquals(off - 1, rule.onAllNodesWithText("去开").fetchSemanticsNodes().size)
    }

    @Test
    fun nextReminderLine() {
        openSettings()
        rule.onNodeWithText("现在还没有下一次，去告诉她你要做什么。").assertExists()
        val at = System.currentTimeMillis() + 3_600_000
        // A plan one hour ahead with scheduledAt set; the line only changes after resume re-reads
        // the store.
        Store.add(ctx, Plan(text = "交房租", windowStart = at, windowEnd = at + 60_000, scheduledAt = at))
        resume()
        rule.onNodeWithText("下一次来找你：${TimeFmt.mdhm(at)}").assertExists()
    }

    @Test
    fun alarmTestOpensTheAlarmInTestMode() {
        openSettings()
        started()
        rule.onNodeWithTag("perm-test").performScrollTo().performClick()
        // The alarm screen starts only after a delay, so the main looper is advanced 2.1 s before
        // looking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val alarm = started().firstOrNull { it.component?.className == AlarmActivity::class.java.name }
        assertNotNull(alarm)
        assertTrue(alarm!!.getBooleanExtra("test", false))
    }

    @Test
    fun lastErrorShownAndClearedByATap() {
        // An older crash file and a newer recorded error both exist; one tap of 点一下清掉 must clear
        // both, so neither heading stays and both readers give null.
        File(ctx.filesDir, "last_crash.txt").writeText("12月1日 10:00:00\njava.lang.IllegalStateException: old")
        Crash.record(ctx, "导入", RuntimeException("boom"))
        openSettings()
        rule.onNodeWithText("上次出错").performScrollTo().assertExists()
        rule.onNodeWithTag("last-error").assertTextContains("RuntimeException：boom", substring = true)
        tap("点一下清掉")
        rule.onNodeWithText("上次出错").assertDoesNotExist()
        rule.onNodeWithText("上次闪退").assertDoesNotExist()
        assertNull(Crash.lastError(ctx)); assertNull(Crash.last(ctx))
    }

    @Test
    fun versionLineAndUpdateCheck() {
        openSettings()
        // The build line is expected to carry version 3.0 and build number 40.
        rule.onNodeWithTag("build-info").assertTextContains("v3.0（40）", substring = true)
        // the relay cannot be reached here: no newer version is found
        rule.onNodeWithTag("check-update").performScrollTo().performClick()
        waitText("已经是最新（3.0）")
        rule.onNodeWithText("检查更新").assertExists()
    }
}
