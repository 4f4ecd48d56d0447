package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

/** 设置页：查更新 */
internal suspend fun checkForUpdate(
    ctx: Context,
    checkingDelegate: MutableState<Boolean>,
    updMsgDelegate: MutableState<String>,
    updateDelegate: MutableState<Updater.Info?>,
) {
    checkingDelegate.value = true
    // The old message is cleared first; it is set again only when no update is found.
    updMsgDelegate.value = ""
    val found = Updater.check(ctx)
    updateDelegate.value = found
    if (found == null) updMsgDelegate.value = "已经是最新的"
    checkingDelegate.value = false
}
