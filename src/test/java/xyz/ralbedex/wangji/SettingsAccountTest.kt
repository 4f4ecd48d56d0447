/*
 * Drives the account part of the settings screen inside MainActivity under Robolectric, reaching
 * settings by clicking the control left of the title text. Every request the screen makes ends in
 * the same offline line. Input rules (trimming, the '@' check, upper-casing, the 20-character cut,
 * the four-character minimum) are proved by that line staying absent after a short settle. A
 * request that does go out is proved by waiting up to ten seconds for the line to appear. The
 * signed-in test seeds a session before opening settings and ends by signing out, which must clear
 * both the login and the stored email.
 */
package xyz.ralbedex.wangji

import android.content.Context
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
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The account section. The maker's relay pins its server key and no stand-in can answer it, so every
 * request ends in the code's own "没能连上服务器…" message; the input checks run before that.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = rule.activity
    private val offline = "没能连上服务器，看看是不是没网。"

    private fun openSettings() {
        // Finds the clickable node whose right edge is at or left of the first '忘迹' text and whose
        // bottom lies below that text's top, which is the logo beside the title.
        val t = rule.onAllNodesWithText("忘迹")[0].fetchSemanticsNode().boundsInRoot
        val all = rule.onAllNodes(hasClickAction())
        all[all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.right <= t.left && it.boundsInRoot.bottom > t.top }]
            .performClick()
    }

    /**
     * Only counts matches and never asserts, so it serves both as a waitUntil condition and as a
     * check that nothing was shown.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun sendCodeChecksTheEmailThenMeetsTheRelay() {
        openSettings()
        rule.onNodeWithText("邮箱").performTextInput(" ab.c ")
        rule.onNode(hasSetTextAction() and hasText("ab.c")).assertExists()   // trimmed as typed
        rule.onNodeWithTag("send-code").performClick()                       // no '@': nothing is sent
        // Settles Compose, gives any background request 300 ms to come back, then settles again;
        // without this pause the negative check below could pass before a reply arrived.
        rule.waitForIdle(); Thread.sleep(300); rule.waitForIdle()
        assertFalse(shown(offline))
        rule.onNode(hasSetTextAction() and hasText("ab.c")).performTextReplacement("a@b.c")
        rule.onNodeWithTag("send-code").performClick()
        // A well-formed address is sent, so this time the offline line must come within ten
        // seconds.
        rule.waitUntil(10_000) { shown(offline) }
        // a failed send starts no countdown and shows no code field
        rule.onNodeWithText("发验证码").assertExists()
        rule.onNodeWithText("六位验证码").assertDoesNotExist()
    }

    @Test
    fun signedInActionsReachTheRelayAndSignOut() {
        // Seeding the session before settings opens is what makes the signed-in layout, with the
        // email and a 12.5 points balance, appear.
        Cloud.saveSession(ctx, "tok", "me@example.com", 12.5)
        openSettings()
        rule.onNodeWithText("me@example.com").assertExists()
        rule.onNodeWithTag("points").assertExists().also { rule.onNodeWithText("12.5").assertExists() }

        rule.onNodeWithTag("recharge").performScrollTo().performClick()
        rule.onNodeWithTag("pay-30").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown(offline) }

        rule.onNodeWithTag("redeem").performScrollTo().performClick()
        assertFalse(shown(offline))   // toggling clears the message
        rule.onNodeWithText("兑换码").performTextInput("ab1")
        rule.onNode(hasSetTextAction() and hasText("AB1")).performScrollTo()   // upper-cased
        rule.onNodeWithTag("do-redeem").performClick()                          // under four: not sent
        rule.waitForIdle(); Thread.sleep(300); rule.waitForIdle()
        assertFalse(shown(offline))
        // Twenty-six letters with a leading space are expected back trimmed, upper-cased and cut
        // to the first 20, A to T.
        rule.onNode(hasSetTextAction() and hasText("AB1")).performTextReplacement(" abcdefghijklmnopqrstuvwxyz")
        rule.onNode(hasSetTextAction() and hasText("ABCDEFGHIJKLMNOPQRST")).assertExists()   // cut to 20
        rule.onNodeWithTag("do-redeem").performClick()
        rule.waitUntil(10_000) { shown(offline) }

        rule.onNodeWithTag("ledger").performScrollTo().performClick()
        rule.onNodeWithText("积分明细").assertExists()
        rule.waitUntil(10_000) { shown(offline) }
        // The ledger page also calls the relay; pressing back returns to settings so the sign-out
        // row can be reached.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        rule.onNodeWithTag("sign-out").performScrollTo().performClick()
        rule.onNodeWithTag("send-code").assertExists()
        assertFalse(Cloud.loggedIn(ctx))
        assertTrue(Cloud.email(ctx).isEmpty())
    }
}
