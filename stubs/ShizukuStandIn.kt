/*
 * Shizuku 服务和它背后那台手机的替身 —— a plain stand-in for the Shizuku service (the shell-uid
 * server the Shizuku app runs) and for the phone behind it, for the tests and the README's start.
 * None of it is Shizuku's code: it is a Binder implementing moe.shizuku.server.IShizukuService (the
 * interface of the dev.rikka.shizuku:aidl artifact), handed to the real Shizuku library with
 * Shizuku.onBinderReceived(binder, packageName), the way the Shizuku app hands its binder over
 * through ShizukuProvider. The library then attaches (attachApplication → bindApplication) and
 * the app's own ShizukuGate talks to it as to the real service.
 *
 * Served: pingBinder (a live Binder), version, uid, the permission check and request (the request
 * is answered "allowed", as a user tapping 允许), and newProcess. newProcess runs the `sh -c`
 * command in-process against a small stand-in phone and hands back a fake remote process whose
 * stdout/stderr are files:
 *
 *   wm size                          → Physical size: 1080x2400
 *   uiautomator dump F … && cat F    → the current screen as uiautomator XML: a launcher (日历 / 设置);
 *                                      tapping 日历 opens a calendar, 设置 the system settings
 *   input tap X Y                    → taps the node under (X,Y); a node with a target switches screens
 *   input keyevent 3|4               → home / back: the launcher again; other keys, swipe, text: logged
 *   monkey -p <pkg> …                → opens that package's screen if the phone has one
 *   dumpsys power …                  → mWakefulness=Awake
 *   screencap -p                     → a 1×1 PNG
 *   cmd deviceidle whitelist +<pkg>  → Added: <pkg>, and PowerManager then reports the exemption
 *   cmd appops set <pkg> <OP> allow  → ok for AOSP ops; a ROM-only op (AUTO_START) fails as on stock Android
 *   settings get|put secure K [V]    → Settings.Secure of the app's process
 *   anything else                    → "<cmd>: inaccessible or not found", exit 127
 *
 * Every command is recorded in [commands].
 */
package xyz.ralbedex.wangji.stubs

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuStandIn private constructor(
    private val ctx: Context,
    @Volatile private var granted: Boolean,
) : IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {

    /** 收到的每条 shell 命令，按到达顺序。 */
    val commands = CopyOnWriteArrayList<String>()

    /** 当前屏幕：home / calendar / settings。 */
    @Volatile var screen = "home"
        private set

    private var app: IShizukuApplication? = null

    companion object {
        /** 装上：新的 binder 交给 Shizuku 库。granted=false 时 App 还没拿到 Shizuku 授权。 */
        fun install(ctx: Context, granted: Boolean = true): ShizukuStandIn {
            val s = ShizukuStandIn(ctx.applicationContext, granted)
            Shizuku.onBinderReceived(s, ctx.packageName)
            return s
        }

        /** 服务停了：Shizuku 库收到空 binder。 */
        fun stop(ctx: Context) = Shizuku.onBinderReceived(null, ctx.packageName)

        private const val W = 1080
        private const val H = 2400
        private val PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        /** AOSP 的 appops 认得的（这里用到的）几项。 */
        private val OPS = setOf("RUN_IN_BACKGROUND", "RUN_ANY_IN_BACKGROUND", "WAKE_LOCK", "SYSTEM_ALERT_WINDOW")
    }

    /////  the phone  /////

    private class Node(val text: String, val cls: String, val l: Int, val t: Int, val r: Int, val b: Int,
                       val clickable: Boolean = false, val go: String? = null)
    private class Screen(val pkg: String, val nodes: List<Node>)

    private val screens = mapOf(
        "home" to Screen("com.android.launcher3", listOf(
            Node("10:30", "android.widget.TextClock", 390, 200, 690, 320),
            Node("日历", "android.widget.TextView", 120, 1800, 360, 2040, clickable = true, go = "calendar"),
            Node("设置", "android.widget.TextView", 720, 1800, 960, 2040, clickable = true, go = "settings"),
        )),
        "calendar" to Screen("com.android.calendar", listOf(
            Node("今天", "android.widget.TextView", 60, 160, 400, 260),
            Node("15:00 开会", "android.widget.TextView", 60, 400, 1020, 520),
            Node("删除日程", "android.widget.Button", 60, 2150, 500, 2290, clickable = true),
        )),
        "settings" to Screen("com.android.settings", listOf(
            Node("设置", "android.widget.TextView", 60, 160, 400, 260),
            Node("WLAN", "android.widget.TextView", 60, 400, 1020, 520, clickable = true),
        )),
    )

    private fun xml(s: Screen): String = buildString {
        append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">")
        append("<node index=\"0\" text=\"\" resource-id=\"\" class=\"android.widget.FrameLayout\" package=\"${s.pkg}\" ")
        append("content-desc=\"\" clickable=\"false\" enabled=\"true\" scrollable=\"false\" visible-to-user=\"true\" bounds=\"[0,0][$W,$H]\">")
        s.nodes.forEachIndexed { i, n ->
            append("<node index=\"$i\" text=\"${n.text}\" resource-id=\"\" class=\"${n.cls}\" package=\"${s.pkg}\" content-desc=\"\" ")
            append("clickable=\"${n.clickable}\" enabled=\"true\" scrollable=\"false\" visible-to-user=\"true\" ")
            append("bounds=\"[${n.l},${n.t}][${n.r},${n.b}]\" />")
        }
        append("</node></hierarchy>")
    }

    private class Out(val out: ByteArray, val err: String = "", val code: Int = 0)
    private fun ok(s: String = "") = Out(s.toByteArray())

    /** 一条 `sh -c` 命令在这台替身手机上的结果。 */
    private fun shell(cmd: String): Out {
        commands += cmd
        val args = words(cmd)
        return when {
            cmd == "wm size" -> ok("Physical size: ${W}x$H\n")
            cmd.startsWith("uiautomator dump") -> ok(xml(screens.getValue(screen)))
            args.getOrNull(0) == "input" -> input(args.drop(1))
            args.getOrNull(0) == "monkey" && args.getOrNull(1) == "-p" -> {
                val to = screens.entries.firstOrNull { it.value.pkg == args.getOrNull(2) }?.key
                    ?: return Out(ByteArray(0), "** No activities found to run, monkey aborted.", 251)
                screen = to; ok("Events injected: 1\n")
            }
            cmd.startsWith("dumpsys power") -> ok("  mWakefulness=Awake\nDisplay Power: state=ON\n")
            cmd == "screencap -p" -> Out(PNG)
            args.take(3) == listOf("cmd", "deviceidle", "whitelist") && args.getOrNull(3)?.startsWith("+") == true -> {
                val pkg = args[3].drop(1)
                shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
                ok("Added: $pkg\n")
            }
            args.take(3) == listOf("cmd", "appops", "set") && args.size >= 6 ->
                if (args[4] in OPS) ok() else Out(ByteArray(0), "Error: Unknown operation string: ${args[4]}", 255)
            args.take(3) == listOf("settings", "get", "secure") && args.size == 4 ->
                ok((Settings.Secure.getString(ctx.contentResolver, args[3]) ?: "null") + "\n")
            args.take(3) == listOf("settings", "put", "secure") && args.size == 5 -> {
                Settings.Secure.putString(ctx.contentResolver, args[3], args[4]); ok()
            }
            else -> Out(ByteArray(0), "/system/bin/sh: ${args.firstOrNull().orEmpty()}: inaccessible or not found", 127)
        }
    }

    private fun input(args: List<String>): Out {
        when (args.getOrNull(0)) {
            "tap" -> {
                val x = args.getOrNull(1)?.toIntOrNull(); val y = args.getOrNull(2)?.toIntOrNull()
                if (x == null || y == null) return Out(ByteArray(0), "Error: Invalid arguments for command: tap", 1)
                screens.getValue(screen).nodes.lastOrNull { x in it.l until it.r && y in it.t until it.b }
                    ?.go?.let { screen = it }
            }
            "keyevent" -> if (args.getOrNull(1) == "3" || args.getOrNull(1) == "4") screen = "home"
        }
        return ok()
    }

    /** 按 sh 的规矩切词：空白分隔，单引号里原样。 */
    private fun words(cmd: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder()
        var quoted = false; var any = false
        for (c in cmd) {
            when {
                c == '\'' -> { quoted = !quoted; any = true }
                c.isWhitespace() && !quoted -> { if (any) out += cur.toString(); cur.setLength(0); any = false }
                else -> { cur.append(c); any = true }
            }
        }
        if (any) out += cur.toString()
        return out
    }

    /////  IShizukuService  /////

    override fun asBinder(): IBinder = this

    override fun attachApplication(application: IShizukuApplication, packageName: String?) {
        app = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_UID, 2000)
            putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_PATCH_VERSION, 0)
            putString(ShizukuApiConstants.ATTACH_REPLY_SERVER_SECONTEXT, "u:r:shell:s0")
            putBoolean(ShizukuApiConstants.ATTACH_REPLY_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.ATTACH_REPLY_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    override fun getVersion(): Int = ShizukuApiConstants.SERVER_VERSION

    override fun getUid(): Int = 2000

    override fun checkSelfPermission(): Boolean = granted

    override fun requestPermission(requestCode: Int) {
        granted = true
        app?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    override fun newProcess(cmd: Array<out String>, env: Array<out String>?, dir: String?): IRemoteProcess {
        if (!granted) throw SecurityException("Permission Denial: not granted by Shizuku")
        val line = if (cmd.size >= 3 && cmd[0] == "sh" && cmd[1] == "-c") cmd[2] else cmd.joinToString(" ")
        return Proc(shell(line))
    }

    /** 跑完了的「远程进程」：输出在两个临时文件里。 */
    private class Proc(r: Out) : IRemoteProcess.Stub(), IRemoteProcess by IRemoteProcess.Default() {
        private val code = r.code
        private val out = File.createTempFile("standin-out", null).apply { writeBytes(r.out) }
        private val err = File.createTempFile("standin-err", null).apply { writeText(r.err) }

        override fun asBinder(): IBinder = this
        override fun getInputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getErrorStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun waitFor(): Int = code
        override fun exitValue(): Int = code
        override fun destroy() { out.delete(); err.delete() }
    }
}
