/*
 * Keeps memos as Markdown files under filesDir/brain/memory/items, with index.md holding one
 * pipe-separated line per memo that parse turns into Memo objects. The write methods are
 * synchronized on the object. They update the item file first and then rewrite index.md line by
 * line, matching entries by relative path. Titles act as keys: add and upsert look up an existing
 * entry by exact title before creating a file. Every relative path is resolved through safe before
 * any file access.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 记忆系统：一事一文件。
 *
 *   brain/memory/
 *   ├── index.md       ← 目录，每条一行
 *   └── items/
 *       └── 2026-04-25-101303.md
 *
 * index.md 每行：`重要度 | 日期 | 标题 | 相对路径`（重要度 1-3），如：
 *   `2 | 2026-04-25 | 朋友明天要结婚 | items/2026-04-25-101303.md`
 * 同标题再写 = 更新已有条目，不新建。
 */
object Memory {

    /**
     * Pipes and newlines are replaced so a title can neither add fields nor break lines in the
     * index. The text is trimmed before it is cut. For example, oneLine("a|b\nc", 40) gives "a、b
     * c".
     */
    internal fun oneLine(s: String, max: Int) =
        s.replace("|", "、").replace("\n", " ").trim().take(max)

    const val INDEX_LIMIT = 15000

    /**
     * These helpers create the directories on every call, so callers never need to create them
     * first.
     */
    private fun root(ctx: Context): File = File(ctx.filesDir, "brain/memory").apply { mkdirs() }
    private fun items(ctx: Context): File = File(root(ctx), "items").apply { mkdirs() }
    private fun indexFile(ctx: Context): File = File(root(ctx), "index.md")

    /** 目录的文本；读不到就是空串。*/
    fun index(ctx: Context): String =
        runCatching { indexFile(ctx).readText() }.getOrDefault("")

    fun indexChars(ctx: Context): Int = index(ctx).length

    /**
     * The list is reversed because add appends new lines at the end of the index, so newest comes
     * first. Lines that fail parse are dropped without notice.
     */
    fun list(ctx: Context): List<Memo> = index(ctx).lines()
        .mapNotNull { parse(it) }
        .asReversed() // 新的在前

    /** 单行校验：4 段 + 重要度是数字，否则 null。*/
    private fun parse(line: String): Memo? {
        // An optional leading "-" bullet is accepted, so both "- 2 | …" and "2 | …" parse.
        val s = line.trim().removePrefix("-").trim()
        if (s.isEmpty()) {
            return null
        }
        val p = s.split("|").map { it.trim() }
        if (p.size != 4) {
            return null
        }
        // The level is only checked for being a number here, not for falling within 1 to 3.
        val level = p[0].toIntOrNull() ?: return null
        return Memo(level, p[1], p[2], p[3])
    }

    // 写操作同步，避免并发的读改写互相覆盖。

    @Synchronized
    fun add(ctx: Context, title: String, body: String, level: Int = 2): Boolean {
        // Titles are cut to 40 characters, so two long titles that share their first 40 characters
        // count as the same entry.
        val t = oneLine(title, 40)
        if (t.isEmpty()) {
            return false
        }
        val lv = level.coerceIn(1, 3)
        // 同标题 = 更新这条：重要度只升不降。
        list(ctx).find { it.title == t }?.let { old ->
            if (lv <= old.level) {
                return false // 一样或更低：不动
            }
            // replaceFirst matches the literal level line. If the file lacks it, the file is
            // rewritten unchanged, but the index still gets the new level.
            val f = safe(ctx, old.path) ?: return false
            val text = runCatching { f.readText() }.getOrNull() ?: return false
            runCatching {
                f.writeText(text.replaceFirst("- 重要度 ${old.level}", "- 重要度 $lv", false))
            }.getOrElse { return false }
            // The index is split with lines(), so a trailing newline leaves an empty last element.
            // Joining it again keeps that newline, and a later append in add still starts on a
            // fresh line.
            val lines = index(ctx).lines().map { l ->
                if (parse(l)?.path != old.path) {
                    l
                } else {
                    Memo(lv, old.date, t, old.path).line()
                }
            }
            runCatching { indexFile(ctx).writeText(lines.joinToString("\n")) }
            return true // 已升级
        }
        val now = System.currentTimeMillis()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(now))
        // The id has the form day-HHmmss. A second file in the same second gets "-2", then "-3",
        // and so on.
        var id = day + "-" + SimpleDateFormat("HHmmss", Locale.CHINA).format(Date(now))
        // 同秒重名不覆盖：加区分后缀。
        var n = 2
        var name = "$id.md"
        while (File(items(ctx), name).exists()) {
            name = "$id-${n++}.md"
        }
        val path = "items/$name"
        val stamp = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(now))
        runCatching {
            // The item layout is the heading, a blank line, the date and level lines, a blank
            // line, then the body. edit and upsert split on "\n\n" and rely on this layout.
            File(items(ctx), name)
                .writeText("# $t\n\n- $day $stamp\n- 重要度 $lv\n\n${body.trim()}\n")
        }.getOrElse { return false }
        val line = Memo(lv, day, t, path).line() + "\n"
        runCatching {
            val f = indexFile(ctx)
            if (f.exists()) {
                f.appendText(line)
            } else {
                f.writeText(line)
            }
        }
        return true
    }

    /** 改一条的标题/正文；路径不变。*/
    @Synchronized
    fun edit(ctx: Context, path: String, title: String?, body: String?): Boolean {
        val f = safe(ctx, path) ?: return false
        val text = runCatching { f.readText() }.getOrNull() ?: return false
        // Both a safe item file and an index entry with exactly this path are required.
        val old = list(ctx).find { it.path == path } ?: return false
        val t = title?.trim()?.takeIf { it.isNotEmpty() }?.let { oneLine(it, 40) } ?: old.title
        val b = body?.trim()?.takeIf { it.isNotEmpty() }
        // 保留原文件的元数据段（日期、重要度），只换标题和正文。
        val parts = text.split("\n\n", limit = 3)
        val meta = (parts.getOrElse(1) { "- ${old.date}" }).trim()
        val keepBody = b ?: parts.getOrElse(2) { "" }.trim()
        runCatching { f.writeText("# $t\n\n$meta\n\n$keepBody\n") }.getOrElse { return false }
        if (t != old.title) { // 标题是目录的一部分，动了就跟进; path 不动
            val lines = index(ctx).lines().map { l ->
                if (parse(l)?.path != path) {
                    l
                } else {
                    Memo(old.level, old.date, t, path).line()
                }
            }
            runCatching { indexFile(ctx).writeText(lines.joinToString("\n")) }
        }
        // Reading the file back confirms the write: the new heading must appear, and the new body
        // too when one was given.
        val check = runCatching { f.readText() }.getOrDefault("")
        return check.startsWith("# $t") && (b == null || check.contains(b))
    }

    /** 按标题写入：没有就新建，有就改重要度并替换正文。*/
    @Synchronized
    fun upsert(ctx: Context, title: String, body: String, level: Int = 2): Boolean {
        val t = oneLine(title, 40)
        val b = body.trim()
        if (t.isEmpty() || b.isEmpty()) {
            return false
        }
        val lv = level.coerceIn(1, 3)
        // Unlike add, this path replaces the level whenever it differs, so it can lower it.
        val old = list(ctx).find { it.title == t } ?: return add(ctx, t, b, lv)
        val f = safe(ctx, old.path) ?: return false
        val text = runCatching { f.readText() }.getOrNull() ?: return false
        // 元数据取现有文件里的那段，只改其中的重要度行。
        val parts = text.split("\n\n", limit = 3)
        // The fallback keeps a level line so the loop below has one to rewrite.
        val meta = (parts.getOrElse(1) { "- ${old.date}\n- 重要度 ${old.level}" })
            .lines().joinToString("\n") { l ->
                if (l.trimStart().startsWith("- 重要度")) {
                    "- 重要度 $lv"
                } else {
                    l
                }
            }
        runCatching { f.writeText("# $t\n\n${meta.trim()}\n\n$b\n") }
            .getOrElse { return false }
        val lines = index(ctx).lines().map { l ->
            if (parse(l)?.path != old.path) {
                l
            } else {
                Memo(lv, old.date, t, old.path).line()
            }
        }
        runCatching { indexFile(ctx).writeText(lines.joinToString("\n")) }
        val check = runCatching { f.readText() }.getOrDefault("")
        return check.startsWith("# $t") && check.contains(b)
    }

    /** 删掉给定路径的文件并从目录移除对应行；返回删掉的文件数。*/
    @Synchronized
    fun prune(ctx: Context, paths: List<String>): Int {
        // Canonical files in a set collapse duplicate or differently spelled paths to one
        // deletion.
        val files = paths.mapNotNull { safe(ctx, it) }.toSet()
        if (files.isEmpty()) {
            return 0
        }
        var deleted = 0
        files.forEach { if (it.exists() && it.delete()) deleted++ }
        val kept = index(ctx).lines().filter { l ->
            val f = parse(l)?.let { safe(ctx, it.path) }
            f == null || !files.contains(f) // 按 canonical 路径比较
        }
        runCatching { indexFile(ctx).writeText(kept.joinToString("\n")) }
        return deleted
    }

    fun read(ctx: Context, path: String): String? {
        val f = safe(ctx, path) ?: return null
        return runCatching { f.readText() }.getOrNull()
    }

    /** 只放行 memory 目录内的 .md，防 ../ 逃逸。*/
    fun safe(ctx: Context, path: String): File? {
        // canonicalFile resolves ".." and symlinks before the prefix check.
        val r = runCatching { root(ctx).canonicalFile }.getOrNull() ?: return null
        val f = runCatching { File(r, path).canonicalFile }.getOrNull() ?: return null
        if (!f.name.endsWith(".md")) {
            return null
        }
        // Requiring the trailing separator rejects sibling directories such as "memory2" and the
        // root itself.
        if (!f.path.startsWith(r.path + File.separator)) {
            return null
        }
        return f
    }

    // ===== 旧版 core.md 迁移（一次）：整篇当一条高重要度 =====

    @Synchronized
    fun migrate(ctx: Context) {
        // If the rename fails, the next call adds again. add then finds the same title already at
        // level 3 and returns false, so no duplicate entry appears.
        val brain = File(ctx.filesDir, "brain")
        val core = File(brain, "core.md")
        if (!core.exists()) {
            return
        }
        val text = runCatching { core.readText() }.getOrDefault("").trim()
        if (text.isNotEmpty() && !text.contains("还什么都不知道")) {
            add(ctx, "旧版核心记忆", text, level = 3)
        }
        runCatching { core.renameTo(File(brain, "core.migrated.md")) }
    }
}
