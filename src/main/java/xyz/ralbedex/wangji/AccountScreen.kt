/*
 * Renders the account area and the points ledger. AccountSection keeps all its UI state in
 * remembered variables, seeded from Cloud. It drives three flows through Cloud calls launched on a
 * composition scope: emailed-code login, recharge through a payment link, and code redemption. A
 * single loggingIn flag blocks overlapping requests, and one msg string carries their errors. A
 * resume hook re-reads Cloud so a balance changed by a payment shows up when the user comes back.
 * LedgerScreen loads the entries once and lists them, and both screens format amounts with
 * fmtPoints.
 */
package xyz.ralbedex.wangji

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

@Composable
fun AccountSection(ctx: Context, onLedger: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These three are read from Cloud only on first composition. The resume hook and the action
    // callbacks keep them current after that.
    var loggedIn by remember { mutableStateOf(Cloud.loggedIn(ctx)) }
    var email by remember { mutableStateOf(Cloud.email(ctx)) }
    var points by remember { mutableStateOf(Cloud.cachedPoints(ctx)) }
    var emailInput by remember { mutableStateOf("") }
    var codeInput by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var wait by remember { mutableStateOf(0) }   // seconds before the code can be resent
    // This is a shared busy flag for sending the code, logging in, paying and redeeming. While it
    // is true, those buttons are disabled, so only one request runs at a time.
    var loggingIn by remember { mutableStateOf(false) }
    // This holds the last error from any flow. Every action clears it first, and it is shown under
    // whichever branch is on screen.
    var msg by remember { mutableStateOf("") }
    var showRedeem by remember { mutableStateOf(false) }
    var redeemCode by remember { mutableStateOf("") }
    var showRecharge by remember { mutableStateOf(false) }
    // Set after a payment page was opened; the next resume drops the cached balance and refetches it.
    var needsRefresh by remember { mutableStateOf(false) }

    // Re-read the account on every resume, so coming back from a payment shows the new balance.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Values are re-read before the branch below, so a login or sign-out made elsewhere
        // decides which refresh path runs.
        loggedIn = Cloud.loggedIn(ctx)
        email = Cloud.email(ctx)
        points = Cloud.cachedPoints(ctx)
        // After a payment, the cache is dropped and the result of me is surfaced, errors included.
        // Otherwise a fetch runs only when the cached points are stale, and a failure there is
        // ignored.
        if (loggedIn && needsRefresh) {
            needsRefresh = false
            Cloud.invalidatePoints(ctx)
            scope.launch {
                when (val r = Cloud.me(ctx)) {
                    is Cloud.Res.Ok -> points = r.value.points
                    is Cloud.Res.Err -> msg = r.msg
                }
            }
        } else if (loggedIn && !Cloud.pointsFresh(ctx)) {
            scope.launch {
                val r = Cloud.me(ctx)
                if (r is Cloud.Res.Ok) points = r.value.points
            }
        }
    }
    // One tick per relaunch: changing the key restarts the effect.
    LaunchedEffect(wait) {
        // After a code is sent, wait is 60. Each run sleeps one second and decrements, the new key
        // relaunches the effect, and so it counts 60, 59, … down to 0 and then stops.
        if (wait > 0) { delay(1000); wait -= 1 }
    }

    SectionTitle("账号")
    if (!loggedIn) {
        Text(
            "用邮箱登一下。登录后按积分算，不用自己配 key。",
            color = Wj.dim.copy(alpha = .8f),
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        EditableBlock(
            emailInput, { emailInput = it.trim() }, 48.dp, placeholder = "邮箱", singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Sending needs an '@' in the input, a finished countdown and no request in flight.
        val canSend = emailInput.contains('@') && wait == 0 && !loggingIn
        AccountButton(
            text = when {
                wait > 0 -> "${wait}s 后重发"
                codeSent -> "重新发验证码"
                else -> "发验证码"
            },
            enabled = canSend,
            tag = "send-code",
            onClick = {
                scope.launch {
                    // The flag is set before suspending and reset at the end whichever branch ran,
                    // so the buttons re-enable after both success and error.
                    loggingIn = true; msg = ""
                    when (val r = Cloud.sendCode(ctx, emailInput)) {
                        is Cloud.Res.Ok -> {
                            // Setting wait to 60 starts the countdown effect above.
                            codeSent = true; wait = 60
                        }
                        is Cloud.Res.Err -> msg = r.msg
                    }
                    loggingIn = false
                }
            },
        )

        if (codeSent) {
            Spacer(Modifier.height(10.dp))
            EditableBlock(
                codeInput, {
                    // The field keeps at most six characters, while the login button enables from
                    // four.
                    codeInput = it.trim().take(6)
                }, 48.dp, placeholder = "六位验证码", singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            AccountButton(
                text = if (loggingIn) "登录中…" else "登录",
                enabled = codeInput.length >= 4 && !loggingIn,
                tag = "do-login",
                onClick = {
                    scope.launch {
                        loggingIn = true; msg = ""
                        when (val r = Cloud.login(ctx, emailInput, codeInput)) {
                            is Cloud.Res.Ok -> {
                                // On success, email and points are read back from Cloud rather
                                // than from the result value.
                                loggedIn = true; email = Cloud.email(ctx); points = Cloud.cachedPoints(ctx)
                            }
                            is Cloud.Res.Err -> msg = r.msg
                        }
                        loggingIn = false
                    }
                },
            )
        }
        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(msg, color = Wj.cyan.copy(alpha = .85f), fontSize = 12.sp)
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets this column take the free width, pushing the points figure to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    email,
                    color = Wj.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Light
                )
                Spacer(Modifier.height(4.dp))
                // Which hint appears depends on Prefs.usingOwnKey, read at each composition.
                Text(
                    if (Prefs.usingOwnKey(ctx)) "用的是你自己的 key，不扣积分" else "按真实用量扣积分",
                    color = Wj.dim.copy(alpha = .7f),
                    fontSize = 11.sp,
                )
            }
            Text(
                fmtPoints(points),
                modifier = Modifier.testTag("points"),
                color = Wj.gold,
                fontSize = 26.sp,
                fontWeight = FontWeight.Light
            )
            Spacer(Modifier.width(4.dp))
            Text("积分", color = Wj.dim.copy(alpha = .7f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Recharge and redeem panels exclude each other: opening one closes the other and
            // clears msg.
            AccountButton(
                "充值", true, "recharge", Modifier.weight(1f),
                { showRecharge = !showRecharge; showRedeem = false; msg = "" },
            )
            AccountButton(
                "兑换", true, "redeem", Modifier.weight(1f),
                { showRedeem = !showRedeem; showRecharge = false; msg = "" },
            )
            // This button does not touch local state and only hands control to onLedger.
            AccountButton(
                "明细", true, "ledger", Modifier.weight(1f), onLedger,
            )
        }
        if (showRecharge) {
            Spacer(Modifier.height(10.dp))
            Text(
                "选一档，会直接跳去微信付款。付完回来自动刷新余额。",
                color = Wj.dim.copy(alpha = .7f),
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            // Rows of two: [10, 30] and [50, 100]. The label shows 10 points per yuan, e.g. "30 元
            // · 300 积分", but only the yuan amount is sent to createPayOrder.
            listOf(10, 30, 50, 100).chunked(2).forEach { tier ->
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    tier.forEach { yuan ->
                        AccountButton(
                            "$yuan 元 · ${yuan * 10} 积分", !loggingIn,
                            "pay-$yuan", Modifier.weight(1f),
                        ) {
                            scope.launch {
                                loggingIn = true; msg = ""
                                // Only the yuan amount goes to the server. For example, the "30 元
                                // · 300 积分" button sends 30.
                                when (val r = Cloud.createPayOrder(ctx, yuan)) {
                                    is Cloud.Res.Ok -> {
                                        // Setting this flag makes the next ON_RESUME invalidate
                                        // the cache and refetch, which covers returning from the
                                        // payment app.
                                        needsRefresh = true
                                        showRecharge = false
                                        // Without an app to open it, the link goes to the clipboard.
                                        if (!launchWeChat(ctx, r.value.codeUrl)) copyLink(ctx, r.value.codeUrl)
                                    }
                                    is Cloud.Res.Err -> msg = r.msg
                                }
                                loggingIn = false
                            }
                        }
                    }
                }
            }
        }
        if (showRedeem) {
            Spacer(Modifier.height(10.dp))
            EditableBlock(
                redeemCode, {
                    // Codes are normalised to upper case without spaces and capped at 20
                    // characters. The button needs at least four.
                    redeemCode = it.trim().uppercase()
                        .take(20)
                }, 48.dp, placeholder = "兑换码", singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            AccountButton(
                text = if (loggingIn) "兑换中…" else "确认兑换",
                enabled = redeemCode.length >= 4 && !loggingIn,
                tag = "do-redeem",
                onClick = {
                    scope.launch {
                        loggingIn = true; msg = ""
                        when (val r = Cloud.redeem(ctx, redeemCode)) {
                            is Cloud.Res.Ok -> {
                                // The new balance is taken from Cloud's cache after redemption,
                                // not from the result value.
                                points = Cloud.cachedPoints(ctx); redeemCode = ""; showRedeem = false
                            }
                            is Cloud.Res.Err -> msg = r.msg
                        }
                        loggingIn = false
                    }
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        AccountButton("退出登录", true, "sign-out", Modifier.fillMaxWidth()) {
            // Local state is reset along with the Cloud session, so the logged-out form comes back
            // empty, without the code field or old messages.
            Cloud.signOut(ctx); loggedIn = false; points = 0.0; emailInput = ""; codeSent = false; msg = ""
            showRedeem = false; redeemCode = ""
        }

        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(msg, color = Wj.cyan.copy(alpha = .85f), fontSize = 12.sp)
        }
    }
}

/** Opens the link in WeChat, else in whatever app handles it; false if neither could. */
internal fun launchWeChat(ctx: Context, url: String): Boolean {
    // The same URI is tried twice, first pinned to one package and then open to any handler.
    val uri = Uri.parse(url)
    val wechat = Intent(Intent.ACTION_VIEW, uri)
    wechat.setPackage("com.tencent.mm")
    // NEW_TASK lets startActivity work even when ctx is not an Activity.
    wechat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching turns a failed launch, such as no matching activity, into false instead of a
    // crash.
    if (runCatching { ctx.startActivity(wechat) }.isSuccess) return true
    val any = Intent(Intent.ACTION_VIEW, uri)
    any.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { ctx.startActivity(any) }.isSuccess
}

internal fun copyLink(ctx: Context, url: String) {
    // When no clipboard service is available, the link is silently not copied.
    val clipboard = ctx.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("支付链接", url))
}

/**
 * The button draws dimmer when disabled. It still gets the press effect, but onClick runs only
 * when enabled is true.
 */
@Composable
private fun AccountButton(
    text: String,
    enabled: Boolean,
    tag: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    Box(
        modifier
            .testTag(tag)
            .clip(RoundedCornerShape(12.dp))
            .background(Wj.cyan.copy(alpha = if (enabled) .16f else .06f))
            .wjPress(0.96f) { if (enabled) onClick() }
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) Wj.ink else Wj.dim.copy(alpha = .5f),
            fontSize = 13.sp,
            letterSpacing = 2.sp,
        )
    }
}

/** Rounds to three decimals and drops trailing zeros. */
fun fmtPoints(v: Double): String {
    // Zero, including -0.0, returns "0" at once.
    if (v == 0.0) return "0"
    // The value is rounded to three decimals, e.g. 1.23456 becomes 1.235 and -0.0004 becomes -0.0.
    val rounded = round(v * 1000.0) / 1000.0
    // Whole values skip formatting. 2.0 gives "2", and -0.0 gives "0" through toLong.
    if (abs(rounded - round(rounded)) < 1e-9) return round(rounded).toLong().toString()
    // Trailing zeros go, then a bare dot, e.g. 1.5 becomes "1.500" and then "1.5". Locale.US keeps
    // '.' as the separator that trimEnd expects.
    return String.format(Locale.US, "%.3f", rounded).trimEnd('0').trimEnd('.')
}

/**
 * ts is in epoch milliseconds and is formatted in the device's default time zone, with Chinese
 * month and day markers.
 */
private fun fmtTime(ts: Long): String =
    SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(ts))

/** Display name for a ledger entry kind; unknown kinds show as they are. */
private fun kindLabel(kind: String): String = when (kind) {
    "redeem" -> "兑换码"
    "chat-nousage" -> "聊天（这次没计费）"
    "pay" -> "充值"
    "chat" -> "聊天"
    "tools" -> "联网"
    "welcome" -> "新用户赠送"
    else -> kind
}

@Composable
fun LedgerScreen(onClose: () -> Unit) {
    // The screen takes its Context from composition, unlike AccountSection, which receives it.
    val ctx = LocalContext.current
    var items by remember { mutableStateOf(emptyList<Cloud.Entry>()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    // With a Unit key, the ledger is requested once per entry into composition, passing 60 to
    // Cloud.ledger. The screen does not retry or refresh after that.
    LaunchedEffect(Unit) {
        when (val r = Cloud.ledger(ctx, 60)) {
            is Cloud.Res.Ok -> items = r.value
            is Cloud.Res.Err -> err = r.msg
        }
        // Loading ends after either outcome, so the screen never stays on the spinner text once
        // the call returns.
        loading = false
    }
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 22.dp)
    ) {
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .wjPress(0.9f) { onClose() },
                contentAlignment = Alignment.Center,
            ) {
                WjIconView(WjIcon.Back, Wj.dim, 20.dp)
            }
            // Equal weights on both sides of the title split the spare width evenly.
            Spacer(Modifier.weight(1f))
            Text("积分明细", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            // Balances the back button so the title stays centred.
            Spacer(Modifier.size(40.dp))
        }
        Spacer(Modifier.height(20.dp))
        // The branch order is loading, then error, then empty, then list, so an error wins over an
        // empty list.
        if (loading) {
            Text("在拉了…", color = Wj.dim.copy(alpha = .7f), fontSize = 13.sp)
        } else if (err.isNotEmpty()) {
            Text(err, color = Wj.gold.copy(alpha = .9f), fontSize = 13.sp)
        } else if (items.isEmpty()) {
            Text("还没有记录。", color = Wj.dim.copy(alpha = .7f), fontSize = 13.sp)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(items) { entry ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(kindLabel(entry.kind), color = Wj.ink, fontSize = 13.sp)
                            Spacer(Modifier.height(2.dp))
                            Text(fmtTime(entry.ts), color = Wj.dim.copy(alpha = .6f), fontSize = 11.sp)
                        }
                        // Positive amounts get a '+' and gold colour. Negative ones carry the
                        // minus from fmtPoints, and zero shows as a plain dim "0".
                        Text(
                            (if (entry.points > 0) "+" else "") + fmtPoints(entry.points),
                            color = if (entry.points > 0) Wj.gold else Wj.dim,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}
