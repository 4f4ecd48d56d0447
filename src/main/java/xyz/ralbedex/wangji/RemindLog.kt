/*
 * Keeps a per-day log of fired reminders and turns the newest entries into a text block for the
 * conversation. add appends one line per reminder to the current day's file. recent reads files
 * newest-first within the last seven calendar days. block puts a heading on recent's output.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 提醒账本：按日期分文件（yyyy-MM-dd.md），每触发一次提醒就追加一行：- [时间]｜[计划]｜[念了什么]
 * 最近几条提醒记录可整段注入对话。
 */
object RemindLog {
    /**
     * File names are written and parsed back with this format, so its pattern must match the names
     * recent expects.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val hmFmt = SimpleDateFormat("HH:mm", Locale.CHINA)
    private const val KEEP_DAYS = 7
    private const val TAKE = 8  // 注入对话的最近条数

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "brain/remind").also { it.mkdirs() }

    @Synchronized
    fun add(ctx: Context, plan: String, line: String, ts: Long = System.currentTimeMillis()) {
        // This keeps each entry on one line.
        val p = plan.replace("|", "、").replace("\n", " ").trim()
        val l = line.replace("|", "、").replace("\n", " ").trim()
        if (p.isEmpty() && l.isEmpty()) return
        // 相邻去重：同一内容不连发
        val today = File(dir(ctx), "${dayFmt.format(Date(ts))}.md")
        val row = "- ${hmFmt.format(Date(ts))}｜$p｜$l"
        // 只看今天已有行做去重
        runCatching {
            val tail = if (today.exists()) today.readLines().takeLast(2) else emptyList()
            val key = "｜$p｜$l"
            // Only the last two rows of the day's file are checked, so an identical entry further
            // up is still written.
            if (tail.any { it.endsWith(key) }) return
            if (today.exists()) today.appendText("\n$row") else today.writeText(row)
        }
    }

    /** 最近 KEEP_DAYS 天、最新的 take 条，按"月-日 时间｜计划｜念了什么"返回，新的在前 */
    @Synchronized
    fun recent(ctx: Context, take: Int = TAKE): List<String> {
        val cutoff = Calendar.getInstance().apply {
            // Subtracting KEEP_DAYS-1 and zeroing the time gives six days ago at midnight, so
            // today plus six earlier days count.
            add(Calendar.DAY_OF_YEAR, -(KEEP_DAYS - 1))
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val files = dir(ctx).listFiles()?.filter { it.name.endsWith(".md") }
            ?.sortedByDescending { it.name } ?: return emptyList()
        val out = mutableListOf<String>()
        for (f in files) {
            val d = f.name.removeSuffix(".md")
            // Names that fail to parse become 0 and fall below the cutoff.
            val millis = runCatching { dayFmt.parse(d)?.time ?: 0L }.getOrDefault(0L)
            if (millis < cutoff) continue
            val lines = runCatching { f.readLines() }.getOrDefault(emptyList())
            lines.map { it.trim() }
                .filter { it.startsWith("- ") }
                .map { "${d.takeLast(5)} ${it.removePrefix("- ")}" }
                .reversed()
                .also { out += it }
        }
        return out.take(take)
    }

    /** 注入对话用的整段；无记录返回空串 */
    fun block(ctx: Context): String {
        val r = recent(ctx)
        if (r.isEmpty()) return ""
        return "\n\n【你提醒过他的】\n" + r.joinToString("\n")
    }
}
