package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors shared by the settings screen and its handlers.
private fun keyText(state: MutableState<String>): String = state.value
private fun isChecked(state: MutableState<Boolean>): Boolean = state.value
private fun setChecked(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun greetOn(state: MutableState<Boolean>): Boolean = state.value
private fun setGreetOn(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun hintText(state: MutableState<String>): String = state.value
private fun messageText(state: MutableState<String>): String = state.value
private fun permItems(state: MutableState<List<Perms.Item>>): List<Perms.Item> = state.value
private fun nextFire(state: MutableState<Long?>): Long? = state.value
private fun updateInfo(state: MutableState<Updater.Info?>): Updater.Info? = state.value
private fun checkingUpdate(state: MutableState<Boolean>): Boolean = state.value
internal fun setCheckingUpdate(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun infoText(state: MutableState<String>): String = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setBusy(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun exportText(state: MutableState<String>): String = state.value
private fun testing(state: MutableState<Boolean>): Boolean = state.value
internal fun setTesting(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun importText(state: MutableState<String>) = state.value
private fun thinkingOn(state: MutableState<Boolean>): Boolean = state.value
private fun setThinkingOn(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Each edit updates the field and saves the key right away.
 */
private fun onKeyChanged(ctx: Context, s: MutableState<String>, n: String) {
  setKeyText(s, n); Prefs.setApiKey(ctx, n) }

/**
 * NEW_TASK is needed when ctx is not an Activity; any launch failure is swallowed.
 */
private fun onAlarmTest(scope: ColumnScope, ctx: Context) { runCatching {
  val i = Intent(ctx, AlarmActivity::class.java).putExtra("test", true)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
  ctx.startActivity(i)
} }

private fun onGreetChanged(ctx: Context, s: MutableState<Boolean>, c: Boolean) {
  setGreetOn(s, c); Prefs.setGreet(ctx, c); Greeter.ensure(ctx) }

private fun onThinkingChanged(ctx: Context, s: MutableState<Boolean>, c: Boolean) {
  setThinkingOn(s, c); Prefs.setThinking(ctx, c); }

/**
 * Once a newer version is found, a tap opens its link instead of checking again; while a check is
 * running, taps do nothing.
 */
private fun onUpdateClick(ctx: Context, scope: CoroutineScope,
                          info: MutableState<Updater.Info?>, checking: MutableState<Boolean>, text: MutableState<String>) {
  val i = updateInfo(info)
  if (i != null) Updater.open(ctx, i.url)
  else if (!checkingUpdate(checking)) scope.launch { updateCheck(ctx, checking, text, info) }
}

/**
 * The finally block clears the checking flag on success, on a null result and on failure, so the
 * button never stays stuck.
 */
private suspend fun updateCheck(ctx: Context, checking: MutableState<Boolean>,
                                text: MutableState<String>, info: MutableState<Updater.Info?>) { try {
  setCheckingUpdate(checking, true)
  // A null result from the check means the current version is the latest.
  Updater.check(BuildConfig.VERSION_NAME)?.let { text.value = "检测到新版 ${it.version}（当前 ${BuildConfig.VERSION_NAME}）"; info.value = it }
    ?: run { text.value = "已经是最新（${BuildConfig.VERSION_NAME}）" }
} catch (_: Exception) {
  text.value = "检查失败，稍后再试"
} finally { setCheckingUpdate(checking, false) } }

private fun exportFile(scope: ColumnScope, launcher: ManagedActivityResultLauncher<String, Uri?>) { runCatching { launcher.launch(Export.fileName()) } }

private fun onImportClick(scope: ColumnScope, busy: MutableState<Boolean>, exportText: MutableState<String>,
                          launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
  // Clears the previous export status before picking, and does nothing while a job is busy.
  if (!isBusy(busy)) { setExportText(exportText, ""); runCatching { launcher.launch(arrayOf("text/*", "application/json")) } }
}

// Result of the import file picker; ignored while another job is running.
private fun onImportPicked(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
                           status: MutableState<String>, uri: Uri?) {
  // A null uri means the picker was cancelled.
  if (uri != null && !isBusy(busy)) scope.launch { importSettings(ctx, busy, status, uri) }
}

private fun onActionClick(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
                          first: MutableState<String>, second: MutableState<String>, third: MutableState<String>) {
  if (!isBusy(busy)) scope.launch { settingsAction(ctx, busy, first, second, third) }
}

/**
 * Earliest pending time still in the future, or null when nothing is pending or all are past; a
 * time equal to now counts as past.
 */
private fun nextFireAt(ctx: Context): Long? {
  val now = System.currentTimeMillis()
  return Store.pending(ctx).map { it.scheduledAt }.filter { it > now }.minOrNull()
}
