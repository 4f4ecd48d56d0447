package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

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
        // The hint is drawn only for empty text. Otherwise it would overlap the input drawn on top
        // of it.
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
    // The MutableState holders are kept alongside the delegated vars so that click handlers can
    // receive them and write results back into the same state.
    val shizukuHolder = remember { mutableStateOf(ShizukuGate.state(ctx)) }
    var shizukuState by shizukuHolder
    val overlayHolder = remember { mutableStateOf(PhoneOverlay.canDraw(ctx)) }
    var overlayOk    by overlayHolder
    val a11yHolder = remember { mutableStateOf(PhoneA11y.enabled(ctx)) }
    var a11yOk       by a11yHolder
    val testHolder = remember { mutableStateOf("") }
    val testResult   by testHolder
    val scope        = androidx.compose.runtime.rememberCoroutineScope()

    // The initial states are read only once, inside remember. Re-reading them on every resume
    // keeps the rows current after the user grants something in system settings and comes back.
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
    PhoneRow("Shizuku", shizukuLabel) { onShizukuClick(ctx, shizukuHolder) }

    // 悬浮窗 —— 系统 Intent 跳授权页
    val overlayLabel = if (overlayOk) "已开" else "未开"
    PhoneRow("悬浮窗", overlayLabel) {
        // Once the permission is granted, tapping does nothing. A later revocation only shows up
        // on the next resume.
        if (!overlayOk) {
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
                // runCatching drops any failure to launch, so the tap then does nothing.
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
    PhoneRow("输入文字", if (a11yOk) "已开" else "未开") { onInputClick(scope, a11yHolder, ctx) }

    // 试一下
    Text(
        "试一下",
        modifier = Modifier
            .wjPress(0.94f, onClick = { onTestClick(scope, testHolder) })
            .padding(vertical = 8.dp),
        color = Wj.cyan.copy(alpha = 0.85f), fontSize = 12.sp
    )
    if (testResult.isNotBlank()) {
        // Only the first 14 lines of the test output are shown.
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
