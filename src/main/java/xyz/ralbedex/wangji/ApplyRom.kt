/*
 * Runs the Shizuku ROM setup, storing its list of string-boolean pairs in report.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

/** 手机：设保活 ROM */
internal suspend fun applyRom(
    ctx: Context,
    busy: MutableState<Boolean>,
    report: MutableState<List<Pair<String, Boolean>>>,
    batteryOk: MutableState<Boolean>,
) {
    // Set first so the UI shows progress during the ROM changes.
    busy.value = true
    report.value = Rom.applyViaShizuku(ctx)
    batteryOk.value = Perms.batteryOk(ctx)  // 改完后重新检查电池设置
    busy.value = false
}
