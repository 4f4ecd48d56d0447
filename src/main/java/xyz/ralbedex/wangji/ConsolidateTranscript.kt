/*
 * Sends the end of a transcript, at most its last 6000 characters, after the time block, with
 * persona plus the consolidation prompt as system text, and returns the reply text. A blank
 * transcript, a missing route or any non-Ok reply gives null.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 整理对话记录（只取末尾 6000 字），返回模型输出。
internal suspend fun consolidateTranscript(transcript: String, ctx: Context): String? {
    if (transcript.isBlank()) return null
    val route = Ai.route(ctx) ?: return null
    val body = buildJsonObject {
        put("model", "deepseek-flash"); put("temperature", 0.4); put("max_tokens", 1600)
        putJsonObject("thinking") { put("type", "disabled") }
        putJsonArray("messages") {
            add(buildJsonObject { put("role", "system"); put("content", Prefs.persona(ctx) + Prompts.consolidate(ctx)) })
            add(buildJsonObject { put("role", "user"); put("content", Ai.timeBlock(ctx) + transcript.takeLast(6000)) })
        }
    }
    return (Ai.callWithRetry(route, body, null) as? Ai.Reply.Ok)?.text
}
