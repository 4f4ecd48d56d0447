/*
 * Asks the model for a first-meeting opening line, built like a proactive greeting but with the
 * meet prompt, a 400-token limit and a cue saying he just opened the phone.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 初次见面：生成一句开场，结果为空时返回 null。
internal suspend fun meetLine(ctx: Context): String? {
    val route = Ai.route(ctx) ?: return null
    val body = buildJsonObject {
        put("model", "deepseek-flash"); put("temperature", 1.0); put("max_tokens", 400)
        putJsonObject("thinking") { put("type", "disabled") }
        putJsonArray("messages") {
            add(buildJsonObject { put("role", "system"); put("content", Ai.proactiveSystem(ctx, Prompts.meet(ctx))) })
            add(buildJsonObject { put("role", "user"); put("content", Ai.proactiveLive(ctx) + "他刚打开手机。说一句。") })
        }
    }
    // Null when there is no route, the reply is not Ok, or the text is empty after trimming, so a
    // reply of only whitespace counts as no line.
    return (Ai.callWithRetry(route, body, null) as? Ai.Reply.Ok)?.text?.trim()?.takeIf { it.isNotEmpty() }
}
