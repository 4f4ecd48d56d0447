/*
 * Sends imported raw text unchanged to the model at temperature 0.2, with the import prompt as the
 * only system text, and returns the reply text.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 整理导入的原始文本，返回模型输出。
internal suspend fun organizeImport(raw: String, ctx: Context): String? {
    if (raw.isBlank()) return null
    val sys = Prompts.importMem(ctx)
    // A blank import prompt stops the call before a route is looked up, as blank input does above;
    // a non-Ok reply also gives null.
    if (sys.isBlank()) return null
    val route = Ai.route(ctx) ?: return null
    val body = buildJsonObject {
        put("model", "deepseek-flash"); put("temperature", 0.2); put("max_tokens", 4000)
        putJsonObject("thinking") { put("type", "disabled") }
        putJsonArray("messages") {
            add(buildJsonObject { put("role", "system"); put("content", sys) })
            add(buildJsonObject { put("role", "user"); put("content", raw) })
        }
    }
    return (Ai.callWithRetry(route, body, null) as? Ai.Reply.Ok)?.text
}
