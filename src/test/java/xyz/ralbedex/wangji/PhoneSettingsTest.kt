package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.ralbedex.wangji.stubs.ShizukuStandIn

/** Settings' phone section and ROM section, reached as a user does: app start → logo → 设置. */
@RunWith(RobolectricTestRunner::class)
class PhoneSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = rule.activity

    @After fun tearDown() = ShizukuStandIn.stop(androidx.test.core.app.ApplicationProvider.getApplicationContext())

    private fun openSettings() {
        // Picks the first clickable node whose right edge is at or left of the logo and which
        // overlaps it vertically.
        val logo = rule.onAllNodesWithText("忘迹", substring = true)[0].fetchSemanticsNode().boundsInRoot
        val all = rule.onAllNodes(hasClickAction())
        all[all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.right <= logo.left &&
            it.boundsInRoot.top < logo.bottom && it.boundsInRoot.bottom > logo.top }].performClick()
        rule.onNodeWithText("设置").assertExists()
    }

    /** The row label (the last one of that text: the phone and ROM rows come after the others). */
    private fun row(label: String): SemanticsNodeInteraction =
        rule.onAllNodesWithText(label, useUnmergedTree = true).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo()

    /** The value written right of a row's label. */
    private fun value(label: String): String {
        val l = row(label).fetchSemanticsNode().boundsInRoot
        // Matches every node in the unmerged tree, keeps those that start at or right of the
        // label's right edge and overlap it vertically, and returns the first text found. It
        // returns an empty string when none has text.
        return rule.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("text") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= l.right && it.boundsInRoot.top < l.bottom && it.boundsInRoot.bottom > l.top }
            .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }.orEmpty()
    }

    /**
     * Moving down to STARTED and back to RESUMED runs the activity's pause and resume, so values
     * that are read on resume refresh.
     */
    private fun resume() = rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        .moveToState(Lifecycle.State.RESUMED).also { rule.waitForIdle() }

    /**
     * Draining empties the shadow's queue, so each call returns only the activities started since
     * the last call.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()

    @Test
    fun phoneSectionRowsFollowShizukuOverlayAndInput() {
        ShizukuStandIn.stop(ctx)
        openSettings()
        assertEquals("没安装", value("Shizuku"))
        row("Shizuku").performClick()
        assertEquals("先装 Shizuku", ShadowToast.getTextOfLatestToast())

        // Installed but not granted, the row waits for authorisation; clicking it requests
        // permission, and after a resume it shows connected.
        ShizukuStandIn.install(ctx, granted = false)
        resume()
        assertEquals("等授权", value("Shizuku"))
        row("Shizuku").performClick()          // the stand-in answers the request as 允许
        resume()
        assertEquals("已连接", value("Shizuku"))

        assertEquals("未开", value("悬浮窗"))
        row("悬浮窗").performClick()
        assertTrue(started().any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })

        assertEquals("未开", value("输入文字"))
        // Clicking enables the input accessibility service, which PhoneA11y.enabled then reports.
        row("输入文字").performClick()
        rule.waitUntil(5_000) { value("输入文字") == "已开" }
        assertTrue(PhoneA11y.enabled(ctx))

        row("试一下").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("当前：com.android.launcher3", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("N2 [可点] 日历 (240,1920)", substring = true).assertExists()
        rule.onNodeWithText("默认不碰银行", substring = true).assertExists()
    }

    @Test
    fun romSectionWritesTheWhitelistThroughShizukuAndOpensThePages() {
        ShizukuStandIn.stop(ctx)
        openSettings()
        // Without Shizuku, the whitelist row shows that it needs Shizuku, and clicking it only
        // shows a toast.
        assertEquals("需要 Shizuku", value("系统白名单"))
        row("系统白名单").performClick()
        assertEquals("先把 Shizuku 打开", ShadowToast.getTextOfLatestToast())

        ShizukuStandIn.install(ctx)
        resume()
        assertEquals("未加白", value("电池优化"))
        assertEquals("可以一键放开", value("系统白名单"))
        row("系统白名单").performClick()
        rule.waitUntil(5_000) { value("系统白名单") == "4/5 已生效" }
        rule.onNodeWithText("免电池优化 已生效", substring = true).assertExists()
        rule.onNodeWithText("允许自启动 没成功", substring = true).assertExists()
        assertEquals("已加白", value("电池优化"))

        // Discards the activities started earlier, so the next check sees only the two row clicks.
        started()
        row("自启动").performClick()
        row("后台耗电").performClick()
        assertEquals(setOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            started().map { it.action }.toSet())
    }
}
