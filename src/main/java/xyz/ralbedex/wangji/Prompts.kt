/*
 * Returns named sections of tool-instruction text, preferring the validated cloud copy and falling
 * back to the bundled asset. Each accessor yields its section prefixed with two newlines, or an
 * empty string when the section is absent, so results can be appended directly.
 */
package xyz.ralbedex.wangji

import android.content.Context

/**
 * 工具调用指令集。assets/prompts.md 按 @@段 切分，云端 PromptFeed 优先，失败降级内置。
 * 按段读取并前置换行。
 */
object Prompts {
    const val FILE = "prompts.md"

    fun tools(ctx: Context): String = block(ctx, "TOOLS")
    fun exec(ctx: Context): String = block(ctx, "EXEC")
    fun safe(ctx: Context) = block(ctx, "SAFE")
    fun mind(ctx: Context) = block(ctx, "MIND")
    fun remind(ctx: Context) = block(ctx, "REMIND")
    fun greet(ctx: Context) = block(ctx, "GREET")
    fun meet(ctx: Context) = block(ctx, "MEET")
    fun phone(ctx: Context) = block(ctx, "PHONE")
    fun consolidate(ctx: Context) = block(ctx, "CONSOLIDATE")
    fun importMem(ctx: Context) = block(ctx, "IMPORT")
    private fun block(ctx: Context, name: String): String { val s = section(ctx, name); return if (s.isEmpty()) "" else "\n\n$s" }

    /**
     * An absent or empty cloud section falls through to the asset, and any exception, such as a
     * missing asset, gives an empty string.
     */
    private fun section(ctx: Context, name: String): String = runCatching {
        // 云端 prompts（已校验含 @@TOOLS）优先，否则本地 assets 兜底
        PromptFeed.prompts(ctx)?.let { parse(it)[name] }
            ?.let { if (it.isNotEmpty()) return@runCatching it }
        ctx.assets.open(FILE).bufferedReader().use { parse(it.readText())[name].orEmpty() }
    }.getOrDefault("")

    internal fun parse(text: String): Map<String, String> {
        val out = mutableMapOf<String, StringBuilder>()
        var cur: StringBuilder? = null
        for (line in text.lineSequence()) {
            if (line.trimStart().startsWith("@@")) {
                val key = line.trim().removePrefix("@@").trim().uppercase()
                cur = StringBuilder(); out[key] = cur
            } else cur?.appendLine(line)
        }
        return out.mapValues { it.value.toString().trim() }
    }
}
