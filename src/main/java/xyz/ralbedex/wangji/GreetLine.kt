/*
 * Asks the model for one proactive greeting line, using the greeting prompt wrapped by
 * Ai.proactiveSystem and the proactive live block ahead of a short cue as the user message. It
 * returns the reply text as given, untrimmed, or null when there is no route or the reply is not
 * Ok.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 主动问候：生成一句开场。
internal suspend fun greetLine(ctx: Context): String? {
    val route = Ai.route(ctx) ?: return null
    val body = buildJsonObject {
        put("model", "deepseek-flash"); put("temperature", 1.0); put("max_tokens", 300)
        putJsonObject("thinking") { put("type", "disabled") }
        putJsonArray("messages") {
            add(buildJsonObject { put("role", "system"); put("content", Ai.proactiveSystem(ctx, Prompts.greet(ctx))) })
            add(buildJsonObject { put("role", "user"); put("content", Ai.proactiveLive(ctx) + "说一句吧。") })
        }
    }
    return (Ai.callWithRetry(route, body, null) as? Ai.Reply.Ok)?.text
}
