/*
 * Keeps two plain-text lists under filesDir/brain, one item per line as "- item": kind 0 selects
 * self.md and any other kind notes.md. Reads fall back to an empty string when the file is missing
 * or unreadable, and add rewrites the whole file each time.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.io.File

/**
 * 她自己的两本小册子：kind 0 = brain/self.md（他交代的），kind 1 = brain/notes.md（你要注意的）。
 * 一行一条，以 "- " 开头。
 */
object Self {

    private fun file(ctx: Context, kind: Int) =
        File(File(ctx.filesDir, "brain").apply { mkdirs() }, if (kind == 0) "self.md" else "notes.md")

    private fun read(ctx: Context, kind: Int): String =
        runCatching { file(ctx, kind).readText() }.getOrDefault("")

    fun self(ctx: Context): String = read(ctx, 0)

    fun notes(ctx: Context): String = read(ctx, 1)

    /** 逐条列出，去掉行首的 "- "。 */
    fun items(ctx: Context, kind: Int): List<String> =
        read(ctx, kind).lines().map { it.trim().removePrefix("-").trim() }.filter { it.isNotEmpty() }

    /** 追加一条；已有的同样一条不再写。 */
    @Synchronized
    fun add(ctx: Context, kind: Int, text: String) {
        val t = text.trim().replace('\n', ' ')
        // The duplicate check compares trimmed items with their leading "-" stripped, so adding
        // "x" when the file holds "- x" writes nothing.
        if (t.isEmpty() || t in items(ctx, kind)) return
        rewrite(ctx, kind, (items(ctx, kind) + t).joinToString("\n") { "- $it" })
    }

    /** 整份重写。 */
    @Synchronized
    fun rewrite(ctx: Context, kind: Int, text: String) {
        // Write failures are swallowed, so a failed write leaves the caller unaware.
        runCatching { file(ctx, kind).writeText(text.trim()) }
    }
}
