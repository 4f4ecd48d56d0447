/*
 * Builds the keep-alive part of the settings screen: a battery-exemption, Shizuku and notification
 * section, followed by a system-whitelist section. Each section keeps its own Compose state and
 * re-reads the Shizuku state and battery exemption on every resume. Row clicks launch coroutines
 * in the composition's scope. Each coroutine sets a busy or writing flag and clears it in finally,
 * so the flag drops even when the call throws. Small helper functions wrap every read and write of
 * that state.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setPhoneShizukuState(state: MutableState<ShizukuGate.State>, v: ShizukuGate.State) { state.value = v }

private fun setPhoneBatteryOk(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * The coroutine first asks the system for the exemption, and falls back to writing it through
 * Shizuku only when askIgnoreBattery returns false. The batteryOk row does not change here; it
 * changes only when the launch or resume effect writes it.
 */
private fun phoneBatteryJob(context: Context, busy: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    setPhoneBusy(busy, true)
    try {
        if (!ShizukuGate.askIgnoreBattery(context)) {
            ShizukuGate.removeBattOpt(context.packageName)
        }
    } finally {
        setPhoneBusy(busy, false)
    }
}

/**
 * This job uses the same busy flag as the battery job. While either job runs, both rows ignore
 * clicks and the Shizuku subtitle shows 检查中….
 */
private fun phoneOnlineJob(busy: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    setPhoneBusy(busy, true)
    try {
        // 第一次调，系统弹「允许这个应用发送通知吗」
        ShizukuGate.askPostNotifications()
    } finally {
        setPhoneBusy(busy, false)
    }
}

/**
 * Replaces the results list as a whole each run. If applyViaShizuku throws, the previous list
 * stays shown and writing is still cleared.
 */
private fun romAutoAllowJob(context: Context, writing: MutableState<Boolean>, results: MutableState<List<Pair<String, Boolean>>?>, batteryOk: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    setRomWriting(writing, true)
    try {
        val detailed = Rom.applyViaShizuku(context)
        results.value = detailed
        // The exemption is read back from the system after the write, so the 电池优化 row updates
        // without waiting for a resume.
        setRomBatteryOk(batteryOk, Perms.batteryOk(context))
    } finally {
        setRomWriting(writing, false)
    }
}

/**
 * Shows the phone section and then places RomSection below it, so both sections share one screen.
 */
@Composable
fun PhoneKeepAliveSection(context: Context) {
    val pkg = context.packageName
    // This read happens synchronously on first composition so the row has a value at once. The
    // launch effect below then reads the state again.
    val shizuku = remember { mutableStateOf(ShizukuGate.state(context)) }
    val batteryOk = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("去开") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        val now = ShizukuGate.state(context)
        setPhoneShizukuState(shizuku, now)
        // With Shizuku READY the whitelist is written and its result shown; the ON_RESUME below
        // otherwise reads the exemption from the system.
        if (now == ShizukuGate.State.READY) {
            // This shadows the outer now: the inner value is the Boolean result of the whitelist
            // write, while the outer one is the gate state.
            val now = ShizukuGate.removeBattOpt(pkg)
            setPhoneBatteryOk(batteryOk, now)
        }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val first = ShizukuGate.state(context)
        setPhoneShizukuState(shizuku, first)
        // When Shizuku is READY, every resume repeats the whitelist write, so removeBattOpt runs
        // once per resume rather than once per screen. In any other state the exemption is only
        // read through Perms.
        if (first == ShizukuGate.State.READY) {
            val now = ShizukuGate.removeBattOpt(pkg)
            setPhoneBatteryOk(batteryOk, now)
        } else setPhoneBatteryOk(batteryOk, Perms.batteryOk(context))
    }
    val battSubtitle = if (phoneBatteryOk(batteryOk)) "已开启" else "未开启"
    SectionTitle("省电豁免")
    Text(
        text = "没豁免，AuroraOS 几分钟就被杀。这次赶稿大概率就崩在这。Shizuku 在线一键开通。",
        color = Wj.dim.copy(alpha = 0.8f),
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
    val spacing = 8.dp
    Spacer(Modifier.height(spacing))
    PhoneRow("后台白名单", battSubtitle) {
        onBatteryRowClick(scope, busy, context)
    }
    Spacer(Modifier.height(spacing))
    Text(
        text = "稿子生成完给一条通知。能省掉 Caddy 反代 + 域名 + Wake-on-Lan 整整一层折腾。\n" +
            "不点哪个按钮都行 — 勾了走 Shizuku，没开靠 Shizuku 投进去。",
        color = Wj.dim.copy(alpha = 0.8f),
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
    val gate = phoneShizukuState(shizuku)
    // Busy is checked first, so a running job hides the gate state: busy with READY still shows
    // 检查中…. The else branch covers every state not named above.
    val shizukuSubtitle = when {
        phoneBusy(busy) -> "检查中…"
        gate == ShizukuGate.State.READY -> "已连接"
        gate == ShizukuGate.State.NO_PERMISSION -> "未授权"
        gate == ShizukuGate.State.NOT_RUNNING -> "未运行"
        else -> "未安装"
    }
    PhoneRow("Shizuku", shizukuSubtitle) {
        onShizukuRowClick(context, shizuku)
    }
    PhoneRow("在线开关", phoneStatusText(statusText)) {
        onOnlineRowClick(scope, busy)
    }
    Text(
        text = "点上面 '去开'，系统弹授权框，点 '允许' 六步全过。\n没装 → 先 F-Droid 装一个。",
        color = Wj.dim.copy(alpha = 0.65f),
        fontSize = 11.sp,
        lineHeight = 17.sp,
    )
    RomSection(context)
}

/**
 * Reading state.value through these helpers during composition still subscribes the composable to
 * changes, so a write from a job or an effect recomposes the row.
 */
private fun phoneShizukuState(state: MutableState<ShizukuGate.State>): ShizukuGate.State {
    return state.value
}

private fun phoneBatteryOk(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun phoneBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setPhoneBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun phoneStatusText(state: MutableState<String>): String {
    return state.value
}

/**
 * READY does nothing and NO_PERMISSION asks for permission. NOT_RUNNING opens Shizuku's launcher
 * entry. Any remaining state, or a missing launch intent, shows a toast instead.
 */
internal fun onShizukuRowClick(context: Context, state: MutableState<ShizukuGate.State>) {
    when (phoneShizukuState(state)) {
        ShizukuGate.State.READY -> {}
        ShizukuGate.State.NO_PERMISSION -> ShizukuGate.requestPermission()
        ShizukuGate.State.NOT_RUNNING -> {
            val shizukuApp = context.packageManager
                .getLaunchIntentForPackage("moe.shizuku.privileged.api")
            if (shizukuApp != null) {
                // NEW_TASK is required when the context passed in is not an Activity. runCatching
                // drops any failure to start the activity, so the click then has no visible
                // effect.
                shizukuApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(shizukuApp) }
            } else {
                Toast.makeText(context, "先装 Shizuku", Toast.LENGTH_SHORT).show()
            }
        }
        else -> Toast.makeText(context, "先装 Shizuku", Toast.LENGTH_SHORT).show()
    }
}

/**
 * A click while busy is dropped rather than queued.
 */
private fun onBatteryRowClick(scope: CoroutineScope, busy: MutableState<Boolean>, context: Context) {
    if (!phoneBusy(busy)) {
        scope.launch(block = phoneBatteryJob(context, busy))
    }
}

private fun onOnlineRowClick(scope: CoroutineScope, busy: MutableState<Boolean>) {
    if (!phoneBusy(busy)) {
        scope.launch(block = phoneOnlineJob(busy))
    }
}

private fun setRomShizukuState(state: MutableState<ShizukuGate.State>, v: ShizukuGate.State) { state.value = v }

internal fun setRomBatteryOk(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * Keeps its own Shizuku and battery state, separate from the phone section's. Its resume effect
 * only reads these values and writes nothing to the system.
 */
@Composable
internal fun RomSection(context: Context) {
    val shizuku = remember { mutableStateOf(ShizukuGate.state(context)) }
    val batteryOk = remember { mutableStateOf(Perms.batteryOk(context)) }
    val writing = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<Pair<String, Boolean>>?>(null) }
    val scope = rememberCoroutineScope()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val first = ShizukuGate.state(context)
        setRomShizukuState(shizuku, first)
        setRomBatteryOk(batteryOk, Perms.batteryOk(context))
    }
    Spacer(Modifier.height(22.dp))
    SectionTitle("后台不被杀")
    Text(
        text = "${Rom.describe()}。系统自己的名单不放开，她半夜就会被清掉。",
        color = Wj.dim.copy(alpha = 0.8f),
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
    val spacing = 8.dp
    Spacer(Modifier.height(spacing))
    val battSubtitle = if (romBatteryOk(batteryOk)) "已加白" else "未加白"
    PhoneRow("电池优化", battSubtitle) {
        // The battery settings open only while the app is not exempt; once it is exempt, the row
        // does nothing.
        if (!romBatteryOk(batteryOk)) {
            Perms.openBattery(context)
        }
    }
    val detailedNow = romAllowResults(results)
    // Precedence is writing, then results, then gate state. For example, results of three pairs
    // with two true give "2/3 已生效", and this stays after Shizuku goes offline because results are
    // never cleared.
    val allowedSubtitle = when {
        romWriting(writing) -> "正在写…"
        detailedNow != null -> "${detailedNow.count { it.second }}/${detailedNow.size} 已生效"
        romShizukuState(shizuku) == ShizukuGate.State.READY -> "可以一键放开"
        else -> "需要 Shizuku"
    }
    PhoneRow("系统白名单", allowedSubtitle) {
        // A click during a write is ignored, which keeps two whitelist jobs from overlapping
        // through this row.
        if (romWriting(writing)) {
        } else if (romShizukuState(shizuku) == ShizukuGate.State.READY) {
            scope.launch(block = romAutoAllowJob(context, writing, results, batteryOk))
        } else if (romShizukuState(shizuku) == ShizukuGate.State.NO_PERMISSION) {
            ShizukuGate.requestPermission()
        } else {
            Toast.makeText(context, "先把 Shizuku 打开", Toast.LENGTH_SHORT).show()
        }
    }
    PhoneRow("自启动", "去开") {
        Rom.openAutoStart(context)
    }
    PhoneRow("后台耗电", "去开") {
        Rom.openPowerSaver(context)
    }
    if (detailedNow != null) {
        Spacer(Modifier.height(spacing))
        Text(
            text = detailedNow.joinToString("\u3000") { (label, ok) ->
                if (ok) "$label 已生效" else "$label 没成功"
            },
            color = Wj.dim.copy(alpha = 0.72f),
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
    }
}

private fun romWriting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun romShizukuState(state: MutableState<ShizukuGate.State>): ShizukuGate.State {
    return state.value
}

internal fun setRomWriting(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun romBatteryOk(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun romAllowResults(state: MutableState<List<Pair<String, Boolean>>?>): List<Pair<String, Boolean>>? {
    return state.value
}
