/*
 * Runs an update check through Compose state: checking marks progress, and updateInfo holds the
 * found update or null.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

/** 设置页：查更新 */
internal suspend fun checkForUpdate(
    ctx: Context,
    checking: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    updateInfo: MutableState<Updater.Info?>,
) {
    checking.value = true
    // Cleared first so an older result doesn't linger during this check.
    updateMessage.value = ""
    val found = Updater.check(ctx)
    updateInfo.value = found
    // A found update leaves the message empty.
    if (found == null) updateMessage.value = "已经是最新的"
    checking.value = false
}
