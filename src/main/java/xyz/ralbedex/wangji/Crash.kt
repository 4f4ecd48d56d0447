/*
 * Keeps two separate failure reports in the app's private files directory: uncaught crashes
 * through a process-wide handler, and caught errors through record. Each write replaces the
 * previous file, so only the latest crash and latest error survive. last and lastError read the
 * report back trimmed, returning null when the file is missing, blank or unreadable. describe
 * condenses a throwable's cause chain into the one-line summary written at the top of error
 * reports.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 分两套存，互不覆盖：崩溃 / 错误。 */
object Crash {
    @Volatile private var installed = false
    private fun file(ctx: Context) = File(ctx.filesDir, "last_crash.txt")
    private fun errFile(ctx: Context) = File(ctx.filesDir, "last_error.txt")

    /** 安装全局崩溃捕获：先把崩溃写进文件，再转发给原处理器。 */
    fun install(ctx: Context) {
        // Stops a second call from wrapping this same handler again, which would write the crash
        // file twice per crash.
        if (installed) return
        installed = true
        // The handler lives for the whole process, so it holds the application context rather than
        // whatever context was passed in.
        val app = ctx.applicationContext
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val stamp = SimpleDateFormat("M月d日 HH:mm:ss", Locale.CHINA).format(Date())
                file(app).writeText("$stamp\n" + Log.getStackTraceString(e).take(4000))
            } catch (_: Throwable) {}
            // Forwarding after the write lets the previous handler still run its normal handling;
            // if there was none, nothing runs after the write.
            old?.uncaughtException(t, e)
        }
    }

    fun last(ctx: Context): String? = runCatching {
        val f = file(ctx); if (f.exists()) f.readText().trim().takeIf { it.isNotBlank() } else null
    }.getOrNull()
    fun clear(ctx: Context) { runCatching { file(ctx).delete() } }

    // ---- 错误（不闪退但异常/失败）报告，和崩溃分开存 ----
    fun record(ctx: Context, where: String, t: Throwable) {
        runCatching {
            val stamp = SimpleDateFormat("M月d日 HH:mm:ss", Locale.CHINA).format(Date())
            errFile(ctx).writeText("$stamp  [$where]\n${describe(t)}\n\n${Log.getStackTraceString(t).take(6000)}")
        }
    }
    fun lastError(ctx: Context): String? = runCatching {
        val f = errFile(ctx); if (f.exists()) f.readText().trim().takeIf { it.isNotBlank() } else null
    }.getOrNull()
    fun clearError(ctx: Context) { runCatching { errFile(ctx).delete() } }

    /**
     * 回溯整条因果链（原因 ← 原因），出一行人话：
     *  「ExceptionInInitializerError ← NoClassDefFoundError：xxx @ Cls.<clinit>:22」
     *  「ClassNotFoundException：com.xxx.Foo @ Cls.method:33」
     */
    fun describe(t: Throwable): String {
        val chain = generateSequence(t) { it.cause }.toList()
        val root = chain.last()
        // Frame choice goes in order across the whole chain: the first static initializer, else
        // the first frame in the app's own package, else the first constructor.
        val m = chain.asSequence().flatMap { it.stackTrace.asSequence() }.firstOrNull { it.methodName == "<clinit>" }
            ?: chain.asSequence().flatMap { it.stackTrace.asSequence() }.firstOrNull { it.className.startsWith("xyz.ralbedex") }
            ?: chain.asSequence().flatMap { it.stackTrace.asSequence() }.firstOrNull { it.methodName == "<init>" }
        return buildString {
            // Names run from outermost to root, e.g. "RuntimeException ← IOException", while the
            // message comes only from the root, capped at 140 characters.
            append(chain.joinToString(" ← ") { it.javaClass.simpleName })
            root.message?.trim()?.takeIf { it.isNotBlank() }?.let { append("：").append(it.take(140)) }
            if (m != null) {
                append(" @ ").append(m.className.substringAfterLast('.')).append('.').append(m.methodName)
                // Unknown or native frames carry a non-positive line number, so the suffix is left
                // off.
                if (m.lineNumber > 0) append(':').append(m.lineNumber)
            }
        }
    }
}
