/*
 * Reads the foreground screen into display text.
 */
package xyz.ralbedex.wangji

import androidx.compose.runtime.MutableState

/** 手机：探测当前前台界面 */
internal suspend fun probePhoneScreen(probeResult: MutableState<String>) {
    // A null read gives the hint; a thrown error gives its message after the failure prefix.
    probeResult.value = runCatching {
        ScreenReader.read()?.let { ScreenReader.format(it) } ?: "读不到（Shizuku 没开？）"
    }.getOrElse { "失败：${it.message}" }
}
