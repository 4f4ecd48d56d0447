/*
 * Tries to enable phone accessibility through a shell route, falling back to the system
 * accessibility settings screen.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState

/** 手机：授权无障碍。成功后重读状态，失败就跳系统设置页。 */
internal suspend fun enablePhoneAccessibility(ctx: Context, a11yOk: MutableState<Boolean>) {
    val ok = PhoneA11y.enableByShell(ctx)
    // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; runCatching swallows a
    // failed launch.
    if (ok) a11yOk.value = PhoneA11y.enabled(ctx)
    else runCatching { ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
