/*
 * Wraps the Shizuku API for this app: state only probes the binder and the package manager, while
 * exec and execBytes run one shell command under Shizuku on the IO dispatcher through the shared
 * run helper. run reads stdout on the calling thread and stderr on a helper thread, then turns a
 * nonzero exit into an exception carrying the first non-blank stderr line. The battery and
 * notification helpers sit on top of it: removeBattOpt calls run directly and blocks its caller,
 * askPostNotifications goes through exec, and both fold any failure into false.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Shizuku 闸门 —— 忘迹自己对 Shizuku API（dev.rikka.shizuku:api 12.2.0）的一层包装。
 *
 *  - [state]：装没装 / 在不在跑 / 给没给权限，只问本地，不起进程，随时可调
 *  - [exec] / [execBytes]：以 shell 身份跑一条 `sh -c` 命令，退出码非 0 就抛
 *  - 几件只有 shell 身份做得了的小事：电池白名单、通知权限
 */
object ShizukuGate {

    enum class State { READY, NO_PERMISSION, NOT_RUNNING, NOT_INSTALLED }

    /** Shizuku 管理器的包名。 */
    const val MANAGER = "moe.shizuku.privileged.api"
    private const val SELF = "xyz.ralbedex.wangji"
    private const val REQUEST_CODE = 9002

    /**
     * The binder is checked first, so a live service reports READY or NO_PERMISSION even with no
     * manager package installed; a dead binder with the manager installed gives NOT_RUNNING.
     */
    fun state(ctx: Context): State {
        // 服务活着就不管管理器装在哪（Sui 之类没有管理器 App）
        val alive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        if (!alive) return if (installed(ctx)) State.NOT_RUNNING else State.NOT_INSTALLED
        val granted = runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)
        return if (granted) State.READY else State.NO_PERMISSION
    }

    private fun installed(ctx: Context): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(MANAGER, 0); true }.getOrDefault(false)

    /** 跑一条命令，返回标准输出；退出码非 0 时抛出，带上标准错误的第一行。 */
    suspend fun exec(cmd: String): String = withContext(Dispatchers.IO) { String(run(cmd), Charsets.UTF_8) }

    /** 同 [exec]，但原样返回字节（screencap 的 PNG）。 */
    suspend fun execBytes(cmd: String): ByteArray = withContext(Dispatchers.IO) { run(cmd) }

    // 12.x 把 newProcess 标成过时（推荐 UserService），但它仍是公开的、最直接的 shell 入口
    @Suppress("DEPRECATION")
    private fun run(cmd: String): ByteArray {
        val p = Shizuku.newProcess(arrayOf("sh", "-c", cmd), null, null)
        try {
            // 标准错误另起线程读，免得两根管子互相堵住
            val err = ByteArrayOutputStream()
            val t = thread(name = "shizuku-stderr") { runCatching { p.errorStream.use { it.copyTo(err) } } }
            val out = p.inputStream.use { it.readBytes() }
            val code = p.waitFor()
            // Joining after waitFor makes sure err holds all of stderr before it is inspected.
            t.join()
            if (code != 0) {
                // For example, stderr "\n  Error: x\n" becomes the message "Error: x"; with blank
                // or empty stderr the exit code is reported instead.
                val why = err.toString(Charsets.UTF_8.name()).lineSequence().firstOrNull { it.isNotBlank() }?.trim()
                throw IllegalStateException(why ?: "命令没跑成（退出码 $code）")
            }
            return out
        } finally {
            // destroy runs on success and on failure alike, and any error it raises is ignored.
            runCatching { p.destroy() }
        }
    }

    /** 弹 Shizuku 的授权框。服务不在时什么也不做。 */
    fun requestPermission() {
        runCatching { Shizuku.requestPermission(REQUEST_CODE) }
    }

    /**
     * 走系统的「忽略电池优化」请求。已经豁免或请求页打开了返回 true；打不开返回 false，
     * 调用方再走 Shizuku。
     */
    fun askIgnoreBattery(ctx: Context): Boolean = Perms.batteryOk(ctx) ||
        Perms.go(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Perms.pkg(ctx)))

    /** 用 shell 身份把 [pkg] 加进 deviceidle 白名单。同步执行；成功返回 true，任何失败返回 false。 */
    fun removeBattOpt(pkg: String): Boolean =
        runCatching { run("cmd deviceidle whitelist +$pkg"); true }.getOrDefault(false)

    /** Android 13 起发通知要授权：用 shell 身份直接授给自己。 */
    suspend fun askPostNotifications(): Boolean {
        // Below API 33 notifications need no runtime grant, so this reports success without
        // running a command.
        if (Build.VERSION.SDK_INT < 33) return true
        return runCatching { exec("pm grant $SELF android.permission.POST_NOTIFICATIONS"); true }.getOrDefault(false)
    }
}
