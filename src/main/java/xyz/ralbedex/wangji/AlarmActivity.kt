/*
 * Shows a full-screen alarm that appears over the lock screen, plays the default alarm ringtone
 * and a short vibration, and passes the intent's test flag and plan id to AlarmScreen. AlarmScreen
 * loads the plan from Store and asks Ai.remind for a reminder line. If that fails, it uses the
 * plan text or a fixed line instead. It logs the result and then types it out one character at a
 * time. On a real alarm, the buttons and the back key complete the plan or snooze it through
 * Scheduler. In test mode they only finish the activity. A new intent while the screen is open
 * replaces the content, and onDestroy stops the ringtone.
 */
package xyz.ralbedex.wangji

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 到点的叫醒界面：锁屏上也亮出来；extras："test"（设置里的试一下）和计划 id。 */
class AlarmActivity : ComponentActivity() {
    /**
     * Kept so onDestroy can stop it. It stays null if getRingtone throws inside runCatching.
     */
    private var ring: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and later this uses the activity methods. Older versions need the deprecated
        // window flags to show over the keyguard and wake the screen.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Wj.apply(this); Motion.apply(this); Look.apply(this)
        show(intent)
        // 声音和震动：真到点和试一下一样
        runCatching {
            // runCatching swallows any exception here, so the screen still appears without sound.
            // If the ringtone is null, play is skipped.
            ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            ring?.play()
        }
        // The waveform waits 0 ms, vibrates 420, pauses 260 and vibrates 420 again. A repeat index
        // of -1 plays it once.
        runCatching {
            @Suppress("DEPRECATION")
            (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                .vibrate(VibrationEffect.createWaveform(longArrayOf(0, 420, 260, 420), -1))
        }
    }

    // 已经亮着时又一件到点 → 换成新的那件。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means a later onCreate, for example after recreation, shows this
        // newer alarm rather than the first one.
        setIntent(intent)
        show(intent)
    }

    private fun show(i: Intent?) {
        // A null intent and a missing extra both give false, so only an explicit true counts as a
        // test.
        val test = i?.getBooleanExtra("test", false) == true
        val id = i?.getStringExtra(Scheduler.EXTRA_ID)
        // Calling setContent again with a new id changes the keys of remember(id) and
        // LaunchedEffect(id, test). That reloads the plan and asks for a new line.
        setContent { AlarmScreen(id, test) }
    }

    override fun onDestroy() {
        // Ringing lasts until the activity is destroyed. Every button and the back key end it by
        // calling finish.
        runCatching { ring?.stop() }
        super.onDestroy()
    }
}

@Composable
fun AlarmScreen(id: String?, test: Boolean = false) {
    // 到点时的叫醒界面：先生成一句提醒，再逐字显示出来。
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    // Keyed on id so a replacing intent reloads the plan. A null id gives a null plan, and the
    // effect below then closes the screen.
    val plan = remember(id) { id?.let { Store.get(ctx, it) } }
    // line 是完整的提醒语；typed 是已经逐字显示出来的部分。
    val line = remember { mutableStateOf("") }
    val typed = remember { mutableStateOf("") }
    val thinking = remember { mutableStateOf(true) }

    // 返回键等同于“再等一会儿”：非试一下时推迟 10 分钟，然后关掉。
    BackHandler(true) {
        if (!test && plan != null) Scheduler.snooze(ctx, plan, 10)
        activity?.finish()
    }

    // Reruns when id or test changes. Test mode never calls Ai, logs nothing and never snoozes.
    LaunchedEffect(id, test) {
        if (test) {
            line.value = "就是这一下。以后到点了，我会像这样亮起来叫你。"
            thinking.value = false
            return@LaunchedEffect
        }
        // A real alarm with no stored plan closes at once.
        if (plan == null) { activity?.finish(); return@LaunchedEffect }
        // A blank or failed answer falls back to the trimmed plan text. If that is blank as well,
        // the fixed sentence is used.
        val got = runCatching { Ai.remind(ctx, plan) }.getOrNull()
        line.value = got?.trim()?.takeIf { it.isNotEmpty() }
            ?: plan.text.trim().ifBlank { "该做点什么了。" }
        // 记入提醒日志，写入失败时忽略
        runCatching { RemindLog.add(ctx, plan.text, line.value) }
        // Cleared only after logging, so the waiting text stays up until the final line is set.
        thinking.value = false
    }
    // 逐字显示：每出一个字停 42ms。
    LaunchedEffect(line.value) {
        // Restarts on every new line. A 10-character line takes about 420 ms. An empty line makes
        // 1..0 an empty range, so typed stays empty.
        typed.value = ""
        for (i in 1..line.value.length) {
            typed.value = line.value.substring(0, i)
            delay(42)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 不抢镜的壁纸底
        WjBackground(true)
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(56.dp))
            // The time is read only when this composes, so it is not a ticking clock.
            Text(TimeFmt.hm(System.currentTimeMillis()), color = Wj.dim, fontSize = 15.sp, letterSpacing = 3.sp)

            Spacer(Modifier.weight(1f))
            BreathingOrb(Modifier.size(210.dp))

            Spacer(Modifier.height(30.dp))
            if (thinking.value) {
                Text("正在想，怎么跟你说…", color = Wj.dim.copy(alpha = 0.7f), fontSize = 14.sp, letterSpacing = 1.sp)
            } else {
                Text(
                    typed.value, color = Wj.ink, fontSize = 22.sp, fontWeight = FontWeight.Light,
                    textAlign = TextAlign.Center, lineHeight = 35.sp
                )
            }
            Spacer(Modifier.height(18.dp))
            // On a real alarm the raw plan text shows under the generated line. With no plan it
            // shows nothing.
            Text(
                if (test) "试一下的声音和震动，就跟你真到点时一样。" else (plan?.text ?: ""),
                color = Wj.dim.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center
            )

            Spacer(Modifier.weight(1f))
            // 底部按钮：完成或推迟。
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (test) {
                    // 试一下：只有这一颗，按下关掉
                    WjPill("知道了", primary = true) { activity?.finish() }
                } else {
                    WjPill("我现在去做", primary = true) {
                        if (plan != null) Scheduler.complete(ctx, plan)  // 标记完成
                        activity?.finish()
                    }
                    WjPill("再等一会儿") {
                        if (plan != null) Scheduler.snooze(ctx, plan, 10) // 推迟 10 分钟
                        activity?.finish()
                    }
                }
            }
            Spacer(Modifier.height(48.dp))
        }
    }
}
