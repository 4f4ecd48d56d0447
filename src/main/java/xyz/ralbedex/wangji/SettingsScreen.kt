/*
 * Builds the settings page as one Compose screen, plus a phone-control section, from remembered
 * MutableState holders. Each holder starts from a Prefs, Crash, Perms or Store read made on first
 * composition. Interactive rows hand both the Context and the holder to top-level handler
 * functions. Each handler updates the holder so the UI recomposes, persists through Prefs or
 * launches a coroutine, and checks a busy or checking flag before it starts work. ON_RESUME
 * effects re-read the values that system pages can change, so the screen is current again after
 * the user comes back from them.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onPalette and onLedger default to empty lambdas, so a caller that omits them gets cards that do
 * nothing when tapped. Every remembered initial value below is read once, when the screen enters
 * composition; after that, only the handlers and the ON_RESUME effect change those values.
 */
@Composable
fun SettingsScreen(
    onClose: () -> Unit,
    onHistory: () -> Unit,
    onPalette: () -> Unit = {},
    onLedger: () -> Unit = {},
) {
    val context = LocalContext.current
    // 用户自填 key
    val apiKeyState = remember { mutableStateOf(Prefs.ownApiKey(context)) }
    val apiKey by apiKeyState
    // key 默认隐藏，点一下切换显示
    var keyHidden by remember { mutableStateOf(true) }
    // The same holder-plus-delegate pattern is used for the greeting switch, whose handler is
    // onGreetChanged.
    val greetOnState = remember { mutableStateOf(Prefs.greetEnabled(context)) }
    val greetOn by greetOnState
    // The same pattern again, for the thinking switch handled by onThinkingChanged.
    val thinkingOnState = remember { mutableStateOf(Prefs.thinkingEnabled(context)) }
    val thinkingOn by thinkingOnState
    // 上次闪退的记录
    var lastCrash by remember { mutableStateOf(Crash.last(context)) }
    // 运行期错误的记录
    var lastError by remember { mutableStateOf(Crash.lastError(context)) }
    // 权限项，回到页面时刷新
    var perms by remember { mutableStateOf(Perms.items(context)) }
    // 下一次主动提醒的时间
    var nextFire by remember { mutableStateOf(nextFireAt(context)) }
    // 检查更新的结果与状态
    val updateInfoState = remember { mutableStateOf<Updater.Info?>(null) }
    val updateInfo by updateInfoState
    // While true, onUpdateClick will not launch another check, and the status text shows the
    // in-progress wording.
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    val updateMessageState = remember { mutableStateOf("") }
    val updateMessage by updateMessageState
    // 导入进行中
    val importBusyState = remember { mutableStateOf(false) }
    val importBusy by importBusyState
    // 导入整理后的回执
    val importPreviewState = remember { mutableStateOf("") }
    val importPreview by importPreviewState
    // The paste panel's open flag and text are passed as holders to runImport, so that function
    // can change both.
    val importOpenState = remember { mutableStateOf(false) }
    var importOpen by importOpenState
    val pasteTextState = remember { mutableStateOf("") }
    var pasteText by pasteTextState
    // Coroutines launched here are tied to this composition and are cancelled when SettingsScreen
    // leaves it.
    val scope = rememberCoroutineScope()

    // 导出成文件：系统建文件页选位置写 .json
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            // A failure to open (or a null stream) or to write the file is shown under the data
            // section. uri is null when the picker is cancelled.
            runCatching {
                (context.contentResolver.openOutputStream(uri) ?: error("打不开这个位置")).use {
                    // The snapshot is written as UTF-8 bytes. use closes the stream even if write
                    // throws, and that failure then reaches onFailure.
                    it.write(Export.snapshot(context).toByteArray(Charsets.UTF_8))
                }
            }.onFailure { importPreviewState.value = "没导出成功：${it.message}" }
        }
    }
    // 从文件导入：系统选文件页取一份文件
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> onImportPicked(scope, importBusyState, context, importPreviewState, uri) }

    // 从系统权限页回来时刷新状态
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Permission flags, the next reminder, and both error records can change while the user is
        // on a system page, so all four are re-read whenever the screen resumes.
        perms = Perms.items(context)
        nextFire = nextFireAt(context)
        lastError = Crash.lastError(context)
        lastCrash = Crash.last(context)
    }

    // Only the header Row stays fixed. Everything after it sits inside the scrolling inner Column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The 40dp back box on the left is balanced by a 40dp spacer on the right. With the
            // two weighted spacers, this keeps the title centred.
            Box(modifier = Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
                WjIconView(WjIcon.Back, Wj.dim, 20.dp)
            }
            Spacer(Modifier.weight(1f))
            Text("设置", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            // 右侧占位，和左边的返回键对称
            Spacer(Modifier.size(40.dp))
        }

        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(26.dp))
            AccountSection(context, onLedger)
            Spacer(Modifier.height(30.dp))
            SectionTitle("最近的事")
            Text("做完和删掉的都在这里，回头能看看自己这阵子收尾了什么。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            // SettingRow has no click handler of its own, so the whole card is the tap target for
            // onHistory.
            GlassCard(Modifier.fillMaxWidth(), onClick = onHistory) {
                SettingRow(icon = WjIcon.History, title = "最近处理过的事", hint = "做完、删掉、攒着没发的，都收在这")
            }

            Spacer(Modifier.height(30.dp))
            SectionTitle("数据")
            Text("聊天、记忆、待办全都只在这台手机里，没往别处传。想留个备份就导出一份 JSON。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            // exportFile passes Export.fileName() as the suggested name for the system
            // create-document page. The result comes back in exportLauncher's callback.
            GlassCard(Modifier.fillMaxWidth().testTag("export-data"),
                onClick = { exportFile(this@Column, exportLauncher) }) {
                SettingRow(icon = WjIcon.Check, title = "导出到文件", hint = "存成 JSON，自己留着")
            }
            Spacer(Modifier.height(14.dp))
            Text("导入的内容会拆成规矩、经验、记忆三类，按要紧程度分级；同名旧记忆会被新内容整条换掉。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            GlassCard(Modifier.fillMaxWidth().testTag("import-file"),
                onClick = { onImportClick(this@Column, importBusyState, importPreviewState, importLauncher) }) {
                SettingRow(icon = WjIcon.Note, title = "从文件导入", hint = "选一份备份文件，拆成规矩、经验、记忆三类")
            }
            Spacer(Modifier.height(10.dp))
            GlassCard(Modifier.fillMaxWidth().testTag("import-paste"),
                onClick = { if (!importBusy) importOpen = !importOpen }) {
                SettingRow(icon = WjIcon.Note, title = "粘贴要记住的内容", hint = "规矩、口癖都行，不用想格式")
            }
            if (importOpen) {
                Spacer(Modifier.height(10.dp))
                EditableBlock(pasteText, { pasteText = it }, 140.dp, "把要她记住的内容贴进来…")
                Spacer(Modifier.height(10.dp))
                // Only the label reacts to importBusy. A tap while busy still reaches
                // onImportApplyClick, which then does nothing.
                WjPill(if (importBusy) "正在办…" else "整理并写入", Modifier.fillMaxWidth().testTag("import-apply"), true) {
                    onImportApplyClick(scope, importBusyState, context, importPreviewState, pasteTextState, importOpenState)
                }
            }
            if (importPreview.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(importPreview, color = Wj.cyan.copy(alpha = 0.88f), fontSize = 12.sp, lineHeight = 19.sp)
            }

            // 动画档位
            Spacer(Modifier.height(30.dp))
            SectionTitle("动画快慢")
            Text("消息逐行推开、扫光、页面切换，全都按这一档走。改完马上生效。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            // There is one row per entry of Motion.Gear.all. The row equal to Motion.gear gets the
            // tinted background and a cyan dot. Test tags use the ordinal, so the first gear is
            // gear-0.
            Motion.Gear.all.forEach { gear ->
                val picked = Motion.gear == gear
                Row(
                    Modifier.fillMaxWidth().testTag("gear-${gear.ordinal}")
                        .wjPress(scaleDown = 0.97f, onClick = { Motion.set(context, gear) })
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (picked) Wj.cyan.copy(alpha = 0.12f) else Color(0x0CFFFFFF))
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(6.dp).clip(CircleShape)
                        .background(if (picked) Wj.cyan else Wj.dim.copy(alpha = 0.35f)))
                    Spacer(Modifier.width(12.dp))
                    Text(gear.label,
                        color = if (picked) Wj.ink else Wj.dim.copy(alpha = 0.85f),
                        fontSize = 14.sp, fontWeight = FontWeight.Light, letterSpacing = 3.sp)
                    Spacer(Modifier.weight(1f))
                    Text(gear.hint,
                        color = (if (picked) Wj.cyan else Wj.dim).copy(alpha = if (picked) 0.85f else 0.55f),
                        fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
            }

            // 背景样式
            Spacer(Modifier.height(24.dp))
            SectionTitle("背景")
            Text("粒子会跟着手指走；静默只留那团光；纯黑什么都不画，最省电。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Exactly three background styles, numbered 0 to 2. The one equal to Look.bgStyle
                // is highlighted, and a tap passes its number to Look.set.
                for (style in 0..2) {
                    val picked = Look.bgStyle == style
                    Box(Modifier.weight(1f).testTag("bg-$style")
                            .wjPress(scaleDown = 0.93f, onClick = { Look.set(context, style) })
                            .clip(CircleShape)
                            .background(if (picked) Wj.cyan.copy(alpha = 0.18f) else Color(0x10FFFFFF))
                            .padding(vertical = 11.dp),
                        contentAlignment = Alignment.Center) {
                        Text(Look.label(style),
                            color = if (picked) Wj.ink else Wj.dim.copy(alpha = 0.8f),
                            fontSize = 13.sp, letterSpacing = 2.sp)
                    }
                }
            }

            // 颜色：进调色页
            Spacer(Modifier.height(24.dp))
            SectionTitle("颜色")
            Text(
                "五个颜色都能换：底色、正文、次要文字、冷色、暖色。有整套预设，也能自己调。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp
            )
            Spacer(Modifier.height(12.dp))
            GlassCard(Modifier.fillMaxWidth().testTag("palette-entry"), onClick = onPalette) {
                SettingRow(icon = WjIcon.Mic, title = "换换换个色", hint = "点开调色")
            }

            // 自带 key
            Spacer(Modifier.height(30.dp))
            SectionTitle("自带 Key")
            // isBlank treats a key made only of whitespace the same as an empty one, so the
            // account wording is shown.
            Text(
                if (apiKey.isBlank()) "不用填。用上面的账号登着就行，按积分算。" else
                "填了就一直走你自己的 key，直连官方，不扣积分。清空就回到账号。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            // Every edit goes through onKeyChanged, which receives the state holder so it can
            // update the field.
            EditableBlock(apiKey, { onKeyChanged(context, apiKeyState, it) }, 52.dp, "sk-...", keyHidden, true)
            Spacer(Modifier.height(8.dp))
            Text(
                if (keyHidden) "点一下显示" else "点一下隐藏",
                color = Wj.cyan.copy(alpha = 0.75f), fontSize = 12.sp,
                modifier = Modifier.wjPress(scaleDown = 0.92f, onClick = { keyHidden = !keyHidden }).padding(vertical = 4.dp)
            )
            // 版本号与 key 尾四位，只显示尾号不显示整串
            Spacer(Modifier.height(10.dp))
            // For the key "sk-ab12cd34", takeLast(4) gives "cd34". A key shorter than four
            // characters shows "----". The source label uses isBlank, so a key of four or more
            // spaces shows its spaces as the tail but is still labelled as coming from the
            // account.
            Text(
                "v3.0（40） · key 尾号 ${if (apiKey.length >= 4) apiKey.takeLast(4) else "----"} · ${if (apiKey.isBlank()) "来源：账号" else "来源：自填"}",
                color = Wj.cyan.copy(alpha = 0.7f), fontSize = 11.sp,
                modifier = Modifier.testTag("build-info")
            )

            // 检查更新
            Spacer(Modifier.height(16.dp))
            // Priority order: an in-progress check first, then a known update, then the last
            // message, then the default prompt. A check that finds an update sets both the message
            // and updateInfo, and the version name with notes wins.
            Text(
                when {
                    checking -> "在问…"
                    updateInfo != null -> "有新版本 ${updateInfo!!.versionName}。${updateInfo!!.notes}"
                    updateMessage.isNotEmpty() -> updateMessage
                    else -> "看一下有没有新版本"
                },
                color = if (updateInfo != null) Wj.cyan.copy(alpha = 0.9f) else Wj.dim.copy(alpha = 0.75f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            // Clicks always go to onUpdateClick, which picks between opening the download and
            // starting a check by whether updateInfo is set.
            Box(Modifier.testTag("check-update").clip(RoundedCornerShape(12.dp)).background(Wj.cyan.copy(alpha = 0.14f))
                .wjPress(scaleDown = 0.96f, onClick = { onUpdateClick(context, scope, updateInfoState, checkingState, updateMessageState) })
                .padding(horizontal = 18.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
                // Only the label changes. The click always goes to onUpdateClick.
                Text(if (updateInfo != null) "去下载" else "检查更新", color = Wj.ink, fontSize = 13.sp, letterSpacing = 2.sp)
            }

            Spacer(Modifier.height(30.dp))
            SectionTitle("她会自己来找你")
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("白天三到四次，随机找个时刻跟你说句话。你正聊着的时候不会插嘴，夜里不来。",
                    color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
                Spacer(Modifier.size(16.dp))
                // The switch shows greetOn; onGreetChanged updates it, writes the preference and
                // calls Greeter.ensure.
                WjSwitch(greetOn, { onGreetChanged(context, greetOnState, it) })
            }

            Spacer(Modifier.height(30.dp))
            SectionTitle("深度思考")
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("开着的时候，她会先想一遍再回答，想的过程在对话里能展开看，指令也更稳。实测几乎不增加等待。",
                    color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
                Spacer(Modifier.size(16.dp))
                WjSwitch(thinkingOn, { onThinkingChanged(context, thinkingOnState, it) })
            }

            // 权限：每行一项，点一下去系统页打开
            Spacer(Modifier.height(30.dp))
            SectionTitle("叫得醒你")
            Text("这几项缺一项，到点就可能一声不响。点一行就能去开。",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
                modifier = Modifier.testTag("perm-list")) {
                // Each item opens its own target through item.open(context). On return, ON_RESUME
                // rebuilds the list, so the dots and labels reflect what the user changed there.
                perms.forEach { item ->
                    PermRow(item) { item.open(context) }
                }
            }
            RomSection(context)
            // 下一次主动提醒的时刻
            Spacer(Modifier.height(16.dp))
            // nextFire is null when no pending item is scheduled after the moment it was computed.
            // Otherwise TimeFmt.mdhm formats the epoch millis.
            Text(
                nextFire?.let { "下一次来找你：${TimeFmt.mdhm(it)}" } ?: "现在还没有下一次，去告诉她你要做什么。",
                color = Wj.dim.copy(alpha = 0.75f), fontSize = 12.sp
            )
            // 2 秒后试发一次
            Spacer(Modifier.height(10.dp))
            Text(
                "试一下",
                modifier = Modifier.testTag("perm-test").wjPress(scaleDown = 0.92f) {
                    // The callback goes to the main looper, not to a composition scope, so
                    // onAlarmTest still runs 2000 ms after the tap even if this screen has closed.
                    // Each tap posts another one.
                    Handler(Looper.getMainLooper()).postDelayed({ onAlarmTest(this@Column, context) }, 2000L)
                }.padding(vertical = 6.dp),
                color = Wj.cyan.copy(alpha = 0.9f),
                fontSize = 13.sp
            )

            // 运行期错误优先于闪退记录显示
            val shownError = lastError ?: lastCrash
            if (shownError != null) {
                Spacer(Modifier.height(30.dp))
                // The title follows the same choice as shownError: a runtime error wins over a
                // crash record.
                SectionTitle(if (lastError != null) "上次出错" else "上次闪退")
                // Only the first 10 lines are shown, so a 40-line stack trace appears as its first
                // 10 lines.
                Text(shownError.lineSequence().take(10).joinToString("\n"),
                    modifier = Modifier.testTag("last-error"),
                    color = Wj.dim.copy(alpha = 0.75f), fontSize = 11.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(8.dp))
                Text("点一下清掉", modifier = Modifier.wjPress(scaleDown = 0.92f) {
                    // Both stored records and both state values are cleared, so shownError becomes
                    // null and the whole section disappears on the next recomposition.
                    Crash.clear(context); Crash.clearError(context); lastCrash = null; lastError = null
                }.padding(vertical = 4.dp), color = Wj.cyan.copy(alpha = 0.75f), fontSize = 12.sp)
            }

            // PhoneSection keeps its own remembered state and its own ON_RESUME refresh, separate
            // from this screen's values.
            PhoneSection(context)
            Spacer(Modifier.height(34.dp))
            Text("忘迹 3.0 · 只给一个人用", color = Wj.dim.copy(alpha = 0.5f), fontSize = 11.sp)
            Spacer(Modifier.height(40.dp))
        }
    }
}

// State accessors shared by the settings screen and its handlers.
private fun keyText(state: MutableState<String>): String = state.value
private fun isChecked(state: MutableState<Boolean>): Boolean = state.value
private fun setChecked(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun greetOn(state: MutableState<Boolean>): Boolean = state.value
/**
 * Used by onGreetChanged to flip the switch state before the preference is written.
 */
private fun setGreetOn(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun hintText(state: MutableState<String>): String = state.value
private fun messageText(state: MutableState<String>): String = state.value
private fun permItems(state: MutableState<List<Perms.Item>>): List<Perms.Item> = state.value
private fun nextFire(state: MutableState<Long?>): Long? = state.value
private fun updateInfo(state: MutableState<Updater.Info?>): Updater.Info? = state.value
private fun checkingUpdate(state: MutableState<Boolean>): Boolean = state.value
/**
 * internal, unlike most of its neighbours, so code elsewhere in the module can reset the checking
 * flag; updateCheck sets it on both sides of a check.
 */
internal fun setCheckingUpdate(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun infoText(state: MutableState<String>): String = state.value
/**
 * The guard read by all three import entry points.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
/**
 * internal so import routines elsewhere in the module can set and clear the flag that the guards
 * read.
 */
internal fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun exportText(state: MutableState<String>): String = state.value
private fun testing(state: MutableState<Boolean>): Boolean = state.value
internal fun setTesting(state: MutableState<Boolean>, v: Boolean) { state.value = v }
/**
 * internal accessor for the paste text holder's current value.
 */
internal fun importText(state: MutableState<String>) = state.value
private fun thinkingOn(state: MutableState<Boolean>): Boolean = state.value
private fun setThinkingOn(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * The holder is updated first so the field shows the keystroke at once. The key is then saved on
 * every edit, and an empty string returns the screen to account mode.
 */
private fun onKeyChanged(ctx: Context, s: MutableState<String>, key: String) {
  s.value = key; Prefs.setApiKey(ctx, key) }

/**
 * Starts AlarmActivity with the extra "test" set to true. NEW_TASK is needed because ctx need not
 * be an Activity. runCatching swallows any start failure, so a tap may then have no visible
 * effect.
 */
private fun onAlarmTest(scope: ColumnScope, ctx: Context) { runCatching {
  val i = Intent(ctx, AlarmActivity::class.java).putExtra("test", true)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
  ctx.startActivity(i)
} }

/**
 * Order: state, then preference, then Greeter.ensure. Because of that, Greeter.ensure runs after
 * the new value has been saved.
 */
private fun onGreetChanged(ctx: Context, s: MutableState<Boolean>, on: Boolean) {
  setGreetOn(s, on); Prefs.setGreet(ctx, on); Greeter.ensure(ctx) }

/**
 * Unlike the greeting switch, this only updates the state and the preference; nothing else is
 * called.
 */
private fun onThinkingChanged(ctx: Context, s: MutableState<Boolean>, on: Boolean) {
  setThinkingOn(s, on); Prefs.setThinking(ctx, on); }

/**
 * Two modes. If an update is already known, the click opens its url. Otherwise a check starts,
 * unless checking is already true.
 */
private fun onUpdateClick(ctx: Context, scope: CoroutineScope,
                          info: MutableState<Updater.Info?>, checking: MutableState<Boolean>, text: MutableState<String>) {
  val i = updateInfo(info)
  if (i != null) Updater.open(ctx, i.url)
  else if (!checkingUpdate(checking)) scope.launch { updateCheck(ctx, checking, text, info) }
}

/**
 * Sets the flag, then asks Updater.check. A non-null result sets both the message and updateInfo,
 * and null gives the up-to-date message. Any Exception becomes the retry message. finally clears
 * the flag in every case, so the button works again.
 */
private suspend fun updateCheck(ctx: Context, checking: MutableState<Boolean>,
                                text: MutableState<String>, info: MutableState<Updater.Info?>) { try {
  setCheckingUpdate(checking, true)
  Updater.check(ctx)?.let { text.value = "检测到新版 ${it.versionName}（当前 ${BuildConfig.VERSION_NAME}）"; info.value = it }
    ?: run { text.value = "已经是最新（${BuildConfig.VERSION_NAME}）" }
} catch (_: Exception) {
  text.value = "检查失败，稍后再试"
} finally { setCheckingUpdate(checking, false) } }

/**
 * Starts the create-document page with Export.fileName() as the suggested name. runCatching
 * swallows a failure to launch it.
 */
private fun exportFile(scope: ColumnScope, launcher: ManagedActivityResultLauncher<String, Uri?>) { runCatching { launcher.launch(Export.fileName()) } }

private fun onImportClick(scope: ColumnScope, busy: MutableState<Boolean>, status: MutableState<String>,
                          launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
  if (!isBusy(busy)) { status.value = ""; runCatching { launcher.launch(arrayOf("text/*", "application/json")) } }
}

// Result of the import file picker; ignored while another job is running.
private fun onImportPicked(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
                           status: MutableState<String>, uri: Uri?) {
  // A cancelled picker gives a null uri and is ignored. The busy flag is checked again here
  // because another job may have started while the picker was open.
  if (uri != null && !isBusy(busy)) scope.launch { importSelectedFile(ctx, busy, status, uri) }
}

private fun onImportApplyClick(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
                               importMsg: MutableState<String>, pasteText: MutableState<String>, pasteOpen: MutableState<Boolean>) {
  // runImport receives the paste text and panel-open holders along with the busy and status
  // holders, so it can change all of them.
  if (!isBusy(busy)) scope.launch { runImport(ctx, busy, importMsg, pasteText, pasteOpen) }
}

/**
 * Picks the earliest scheduledAt strictly after now. With pending items at now−5 min, now+1 h and
 * now+3 h, it returns now+1 h. An item due exactly now is excluded, and no future items gives
 * null.
 */
private fun nextFireAt(ctx: Context): Long? {
  val now = System.currentTimeMillis()
  return Store.pending(ctx).map { it.scheduledAt }.filter { it > now }.minOrNull()
}

/** 单条权限/设置：左侧一个小圆点表示是否开启，旁边标题和说明；整条可点（去开或查看详情） */
@Composable
private fun PermRow(item: Perms.Item, onClick: () -> Unit) {
    // item.ok has three states, and both the dot and the right-hand label follow it: true is cyan
    // "已开", false is gold "去开", null is dim "看看". Only false turns the label gold.
    Row(
        modifier = Modifier.fillMaxWidth().wjPress(0.97f, onClick = onClick).clip(RoundedCornerShape(16.dp)).background(Color(0x10FFFFFF)).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(
                    when (item.ok) {
                        true -> Wj.cyan
                        false -> Wj.gold
                        null -> Wj.dim.copy(alpha = 0.45f)  // 只是「点开看看」，不算未开启
                    }
                )
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = Wj.ink, fontSize = 14.sp, fontWeight = FontWeight.Light)
            Spacer(Modifier.height(3.dp))
            Text(item.hint, color = Wj.dim.copy(alpha = 0.78f), fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            when (item.ok) {
                true -> "已开"
                false -> "去开"
                null -> "看看"
            },
            color = if (item.ok == false) Wj.gold else Wj.dim.copy(alpha = 0.7f),
            fontSize = 12.sp
        )
    }
}

/** GlassCard 里的一行入口：左边小图标，右边标题和一行说明；点击交给外面的卡片。 */
@Composable
private fun SettingRow(icon: WjIcon, title: String, hint: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        WjIconView(icon, Wj.cyan.copy(alpha = 0.85f), 18.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Wj.ink, fontSize = 15.sp, fontWeight = FontWeight.Light, letterSpacing = 1.sp)
            Spacer(Modifier.height(3.dp))
            Text(hint, color = Wj.dim.copy(alpha = 0.75f), fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Adds its own 8dp spacer below the title, so callers place the description text straight after
 * it.
 */
@Composable fun SectionTitle(text: String) {
    Text(text, color = Wj.ink.copy(alpha = 0.9f), fontSize = 14.sp, fontWeight = FontWeight.Light, letterSpacing = 2.sp)
    Spacer(Modifier.height(8.dp))
}

/**
 * heightIn on the decoration box gives only a minimum, so longer text grows the block. The
 * placeholder is drawn under the input only while value is empty. The outer 16dp padding sits
 * outside the decoration box.
 */
@Composable fun EditableBlock(
    value: String,
    onChange: (String) -> Unit,
    minHeight: Dp,
    placeholder: String,
    mask: Boolean = false,
    singleLine: Boolean = false
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color(0x14FFFFFF)).padding(16.dp),
        textStyle = TextStyle(color = Wj.ink, fontSize = 14.sp, fontWeight = FontWeight.Light, lineHeight = 22.sp),
        cursorBrush = SolidColor(Wj.cyan),
        singleLine = singleLine,
        visualTransformation = if (mask) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Box(
                modifier = Modifier.heightIn(min = minHeight)
            ) {
                if (value.isEmpty()) Text(placeholder, color = Wj.dim.copy(alpha = 0.45f), fontSize = 13.sp, lineHeight = 22.sp)
                inner()
            }
        }
    )
}

/** 可编辑主体块容器：撑开最小高度，并在空态叠一行占位提示。
 *  - Modifier.heightIn(min = ...)：仅给最小高度，文本变长后自然向下伸长；
 *  - contentAlignment = TopStart：占位与正文都贴左上；
 *  - 占位只在 text 为空时渲染，避免与输入文本叠字。 */
@Composable
private fun editableBlockContent(
    minHeight: Dp,
    text: String,
    hint: String,
    inputLayer: @Composable () -> Unit,
) {
    Box(
        Modifier
            .heightIn(min = minHeight)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (text.isEmpty()) {
            Text(
                hint,
                color = Wj.dim.copy(alpha = 0.42f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Light,
            )
        }
        inputLayer()
    }
}

/* ─────────────────────────── 小 · 手机页面 ───────────────────────────
 * 展示「她能操作手机」这个能力的状态 ——
 *  · Shizuku 状态行（已连接 / 等授权 / 没运行 / 没安装）
 *  · 悬浮窗授权行：未授权时跳 ACTION_MANAGE_OVERLAY_PERMISSION
 *  · 输入服务行（PhoneA11y 是否启用）
 *  · 试一下按钮：结果只预览前 14 行
 *  · 底部小字：默认不碰的敏感应用（银行 / 支付 / 密码管理 / 系统设置 / 安装器）
 *
 * 所有状态在 ON_RESUME 时拉新，避免从系统设置跳回后还显示旧值。
 */
@Composable
private fun PhoneSection(ctx: Context) {
    // Each holder starts from a live read and is refreshed on resume. onShizukuRowClick and
    // enablePhoneAccessibility receive the holders so they can write their results back.
    val shizukuHolder = remember { mutableStateOf(ShizukuGate.state(ctx)) }
    var shizukuState by shizukuHolder
    val overlayHolder = remember { mutableStateOf(PhoneOverlay.canDraw(ctx)) }
    var overlayOk    by overlayHolder
    val a11yHolder = remember { mutableStateOf(PhoneA11y.enabled(ctx)) }
    var a11yOk       by a11yHolder
    val testHolder = remember { mutableStateOf("") }
    val testResult   by testHolder
    val scope        = androidx.compose.runtime.rememberCoroutineScope()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        shizukuState = ShizukuGate.state(ctx)
        overlayOk    = PhoneOverlay.canDraw(ctx)
        a11yOk       = PhoneA11y.enabled(ctx)
    }

    Spacer(Modifier.height(30.dp))
    SectionTitle("她能操作手机")
    Text(
        "看完屏幕、点按滑动。要 Shizuku 常驻；悬浮窗让她动手时你看得见每一步。",
        color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp
    )
    Spacer(Modifier.height(10.dp))

    // Shizuku 状态行
    val shizukuLabel = when (shizukuState) {
        ShizukuGate.State.READY         -> "已连接"
        ShizukuGate.State.NO_PERMISSION -> "等授权"
        ShizukuGate.State.NOT_RUNNING   -> "没运行"
        else                            -> "没安装"
    }
    PhoneRow("Shizuku", shizukuLabel) { onShizukuRowClick(ctx, shizukuHolder) }

    // 悬浮窗 —— 系统 Intent 跳授权页
    val overlayLabel = if (overlayOk) "已开" else "未开"
    // Acts only when overlay drawing is off. It opens the system overlay permission page for this
    // package. NEW_TASK is added because ctx may not be an Activity, and runCatching swallows a
    // failed start. Coming back triggers the resume refresh.
    PhoneRow("悬浮窗", overlayLabel) {
        if (!overlayOk) {
            runCatching {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    // 输入服务
    PhoneRow("输入文字", if (a11yOk) "已开" else "未开") { scope.launch { enablePhoneAccessibility(ctx, a11yHolder) } }

    // 试一下
    Text(
        "试一下",
        modifier = Modifier
            .wjPress(0.94f, onClick = { scope.launch { probePhoneScreen(testHolder) } })
            .padding(vertical = 8.dp),
        color = Wj.cyan.copy(alpha = 0.85f), fontSize = 12.sp
    )
    if (testResult.isNotBlank()) {
        Text(
            testResult.lineSequence().take(14).joinToString("\n"),
            color = Wj.dim.copy(alpha = 0.75f), fontSize = 11.sp, lineHeight = 17.sp
        )
    }
    Spacer(Modifier.height(8.dp))
    // 默认不碰的敏感应用说明
    Text(
        "默认不碰银行、支付、密码管理器、系统设置和安装器。",
        color = Wj.dim.copy(alpha = 0.6f), fontSize = 11.sp
    )
}

// A pressable row with the label on the left, taking the free width, and the value on the right.
@Composable
internal fun PhoneRow(label: String, value: String, onClick: () -> Unit) {
    // wjPress comes before the padding in the modifier chain, so the 11dp vertical padding is part
    // of the tap area.
    Row(
        Modifier.fillMaxWidth().wjPress(0.96f) { onClick() }.padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Wj.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Wj.dim, fontSize = 12.sp)
    }
}
