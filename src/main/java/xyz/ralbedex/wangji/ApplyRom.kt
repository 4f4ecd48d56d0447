package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.Pair

/** 手机：设保活 ROM */
internal suspend fun applyRom(
    ctx: Context,
    busyDelegate: MutableState<Boolean>,
    reportDelegate: MutableState<List<Pair<String, Boolean>>>,
    batteryDelegate: MutableState<Boolean>,
) {
    // Busy stays true across both the ROM change and the battery re-check after it.
    busyDelegate.value = true
    reportDelegate.value = Rom.applyViaShizuku(ctx)
    batteryDelegate.value = Perms.batteryOk(ctx)  // 改完后重新检查电池设置
    busyDelegate.value = false
}
