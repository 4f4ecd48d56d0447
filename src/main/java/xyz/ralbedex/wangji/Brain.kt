/*
 * Stores an assistant's notes as Markdown files under brain/ in the app's private files directory,
 * and reads them back for prompts and keyword search. Daily journals go in journal/ keyed by
 * yyyy-MM-dd, and monthly summaries go in archive/ keyed by yyyy-MM. Writers are synchronized on
 * this object; readers are not. recall scores lines from journals, archives and Memory entries
 * together, while contextBlock injects the latest-sorting journal days.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 助手的"脑子"：日记与月度摘要。
 *
 * 设计：
 * - 最近两天的 journal/<yyyy-MM-dd>.md 注入 prompt
 * - 月度摘要落 archive/<yyyy-MM>.md
 * - 老内容通过 recall 按关键词检索
 */
object Brain {

    /**
     * Called on every access, so the directories are recreated if deleted; a mkdirs failure is
     * ignored here and shows up later as failed reads or writes.
     */
    private fun root(ctx: Context) = File(ctx.filesDir, "brain").apply { mkdirs() }
    private fun journalDir(ctx: Context) = File(root(ctx), "journal").apply { mkdirs() }
    private fun archiveDir(ctx: Context) = File(root(ctx), "archive").apply { mkdirs() }

    /**
     * Uses the device's default time zone, so the same instant can map to different day files on
     * devices set to different zones.
     */
    fun dayKey(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts))

    fun monthKey(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM", Locale.CHINA).format(Date(ts))

    private fun hhmm(ts: Long): String =
        SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ts))

    // ---------------- 日记 journal ----------------

    @Synchronized
    fun appendJournal(ctx: Context, text: String, ts: Long = System.currentTimeMillis()) {
        val t = text.trim()
        if (t.isEmpty()) return
        val f = File(journalDir(ctx), "${dayKey(ts)}.md")
        // Skips the entry if its text appears anywhere in that day's file, even inside a longer
        // line; an unreadable file counts as empty.
        if (f.exists() && runCatching { f.readText() }.getOrDefault("").contains(t)) return
        runCatching {
            // Each entry becomes a "- HH:mm text" line, with no leading newline on a new file;
            // write errors are swallowed.
            if (f.exists()) f.appendText("\n- ${hhmm(ts)} $t") else f.writeText("- ${hhmm(ts)} $t")
        }
    }

    /** 追加一段多行日记原文 */
    @Synchronized
    fun appendJournalBlock(ctx: Context, text: String, ts: Long = System.currentTimeMillis()) {
        val t = text.trim()
        if (t.isEmpty()) return
        val f = File(journalDir(ctx), "${dayKey(ts)}.md")
        runCatching {
            // Unlike appendJournal, this adds no timestamp and does no duplicate check.
            if (f.exists()) f.appendText("\n$t") else f.writeText(t)
        }
    }

    /**
     * Returns an empty string for a missing or unreadable day.
     */
    fun journal(ctx: Context, key: String): String =
        runCatching { File(journalDir(ctx), "$key.md").readText() }.getOrDefault("")

    /**
     * 覆写某天的日记 journal/<day>.md，写后读回校验。
     * 文本为空或键不是日期时返回 false。
     */
    @Synchronized
    fun setJournal(ctx: Context, key: String, text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty() || !isDayKey(key)) return false
        val f = File(journalDir(ctx), "$key.md")
        if (runCatching { f.writeText(t) }.isFailure) return false
        val back = runCatching { f.readText() }.getOrDefault("")
        // Compares against the trimmed text, since that is what was written.
        return back == t
    }

    /** 校验 yyyy-MM-dd 格式，拒绝遍历/非日期键 */
    private fun isDayKey(s: String): Boolean {
        // Only the shape is checked, so a non-calendar value like 13 for the month still passes,
        // while any key containing '/' or '.' fails.
        if (s.length != 10 || s[4] != '-' || s[7] != '-') return false
        return s.withIndex().all { (i, c) ->
            if (i == 4 || i == 7) c == '-' else c in '0'..'9'
        }
    }

    /**
     * A descending string sort puts yyyy-MM-dd names newest first; an unlistable directory gives
     * an empty list.
     */
    fun journalKeys(ctx: Context): List<String> =
        (journalDir(ctx).listFiles()?.filter { it.name.endsWith(".md") }
            ?.map { it.name.removeSuffix(".md") }?.sortedDescending() ?: emptyList())

    fun recentJournals(ctx: Context, days: Int = 2): List<Pair<String, String>> =
        journalKeys(ctx).take(days).map { it to journal(ctx, it) }

    // ---------------- 月度摘要 archive ----------------

    /** 写入月摘要 archive/<month>.md */
    @Synchronized
    fun saveArchive(ctx: Context, month: String, text: String) {
        runCatching { File(archiveDir(ctx), "$month.md").writeText(text.trim()) }
    }

    fun archives(ctx: Context): List<Pair<String, String>> =
        archiveDir(ctx).listFiles()?.filter { it.name.endsWith(".md") }
            ?.sortedByDescending { it.name }
            ?.map { it.name.removeSuffix(".md") to runCatching { it.readText() }.getOrDefault("") }
            ?: emptyList()

    // ---------------- 检索 recall ----------------

    /**
     * 在日记、月摘要和记忆里按关键词检索：每行按词打分（包含计 2 分，按序子序列计 1 分），
     * 按分数、来源降序排列，去掉重复行后取前 limit 条。没命中返回空串。
     */
    fun recall(ctx: Context, query: String, limit: Int = 6): String {
        val terms = termsOf(query)
        if (terms.isEmpty()) return ""
        val sources = ArrayList<Pair<String, String>>()
        sources += journalKeys(ctx).map { it to journal(ctx, it) }
        sources += archives(ctx)
        // Memory entries are labelled "date title", and entries whose read returns null are
        // dropped.
        sources += Memory.list(ctx).mapNotNull { m -> Memory.read(ctx, m.path)?.let { "${m.date} ${m.title}" to it } }

        data class Hit(val score: Int, val day: String, val line: String)
        val out = ArrayList<Hit>()
        for ((day, body) in sources) {
            for (raw in body.lines()) {
                val line = raw.trim()
                // One-character lines are skipped as too short to match meaningfully.
                if (line.length < 2) continue
                val score = terms.sumOf {
                    when {
                        line.contains(it, ignoreCase = true) -> 2
                        subsequence(line, it) -> 1
                        else -> 0
                    }
                }
                if (score > 0) out += Hit(score, day, line)
            }
        }
        if (out.isEmpty()) return ""
        // Ties are broken by a plain string comparison of the source label, so Memory labels
        // interleave with day keys; distinctBy keeps the highest-ranked copy of repeated lines.
        return out.sortedWith(compareByDescending<Hit> { it.score }.thenByDescending { it.day })
            .distinctBy { it.line }
            .take(limit)
            .joinToString("\n") { "[${it.day}] ${it.line.removePrefix("- ").trim()}" }
    }

    /** needle 的字是否按原序出现在 hay 里 */
    private fun subsequence(hay: String, needle: String): Boolean {
        if (needle.isEmpty() || needle.length > hay.length) return false
        var i = 0
        for (c in hay) {
            // Greedy matching: for hay "xaxb" and needle "ab", 'a' then 'b' are found in order, so
            // it returns true.
            if (i < needle.length && c == needle[i]) i++
        }
        return i == needle.length
    }

    /**
     * 把查询拆成匹配单元：
     * - 按非字母数字字符切词，取前 8 个长度≥2 的词
     * - 长于 2 的词再加上相邻二元组
     * - 最多 20 个
     */
    private fun termsOf(q: String): List<String> {
        val cleaned = q.map { if (it.isLetterOrDigit()) it else ' ' }.joinToString("")
        val out = LinkedHashSet<String>()
        // Runs of separators produce empty pieces, which the length filter drops. For "hello,
        // 世界!", the terms come out as hello, he, el, ll, lo, 世界.
        val parts = cleaned.split(' ').filter { it.length >= 2 }.take(8)
        for (p in parts) {
            out += p
            if (p.length > 2) {
                // 相邻二元组
                for (i in 0 until p.length - 1) {
                    out += p.substring(i, i + 2)
                }
            }
        }
        // The LinkedHashSet keeps insertion order, so the cap drops the later words and bigrams
        // first.
        return out.take(20).toList()
    }

    // ---------------- 注入 prompt ----------------

    /** 最近两天的非空日记 */
    fun contextBlock(ctx: Context): String = buildString {
        recentJournals(ctx, 2).filter { it.second.isNotBlank() }.let { days ->
            if (days.isNotEmpty()) {
                // The two leading newlines let the block be appended directly after existing
                // prompt text.
                append("\n\n【最近几日】\n")
                days.forEach { (day, body) -> append("— $day —\n$body\n") }
            }
        }
    }

    fun dump(ctx: Context): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        root(ctx).walkTopDown().filter { it.isFile }.forEach { f ->
            val key = f.relativeTo(root(ctx)).path.replace('\\', '/')
            runCatching { out[key] = f.readText() }
        }
        return out
    }
}
