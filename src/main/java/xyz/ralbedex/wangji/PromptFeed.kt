/*
 * Caches a server-supplied persona and tool-instruction text as two files, and returns each one
 * only if it passes the same check that refresh applies before writing. refresh fetches on the IO
 * dispatcher and rewrites both files, plus a stored version string, only when that version
 * changes. The readers return null on any problem, so callers fall back to built-in text.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object PromptFeed {
    private const val VER_KEY = "cloud_prompt_version"

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "cloud_prompt").apply { mkdirs() }
    internal fun personaFile(ctx: Context): File = File(dir(ctx), "persona.md")
    internal fun promptsFile(ctx: Context): File = File(dir(ctx), "prompts.md")

    /** 已校验的云端人格块；无可用即 null（降级） */
    fun persona(ctx: Context): String? = readIf(personaFile(ctx)) { it.length > 20 && !it.contains("@@") }
    /** 已校验的云端工具指令；无可用即 null（降级到内置） */
    fun prompts(ctx: Context): String? = readIf(promptsFile(ctx)) { it.contains("@@TOOLS") }

    /**
     * A missing file, any read error, or text that fails ok after trimming all give null.
     */
    private fun readIf(f: File, ok: (String) -> Boolean): String? = try {
        if (!f.exists()) null else f.readText().trim().takeIf(ok)
    } catch (e: Throwable) { null }

    /** 拉云端（失败或校验不通过则不写，保留旧值）。 */
    suspend fun refresh(ctx: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {  // 失败由 runCatching 吞掉，调用方据结果降级
            val r = Secure.call("prompt")
            if (r.status == 200) {
                val j = r.body
                val v = j["version"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val persona = j["persona"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
                val prompts = j["prompts"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
                // These are the same checks as persona() and prompts(), so written files stay
                // readable. A persona of 20 characters or fewer is rejected and the old files are
                // kept.
                if (v.isNotBlank() && persona.length > 20 && !persona.contains("@@") && prompts.contains("@@TOOLS")) {
                    val sp = ctx.getSharedPreferences("wangji_prefs", Context.MODE_PRIVATE)
                    // The stored default "" never equals a non-blank v, so the first valid
                    // response always writes, and a repeated version skips the disk writes.
                    if (sp.getString(VER_KEY, "") != v) {
                        personaFile(ctx).writeText(persona)
                        promptsFile(ctx).writeText(prompts)
                        sp.edit().putString(VER_KEY, v).apply()
                    }
                }
            }
        }
    }
}
