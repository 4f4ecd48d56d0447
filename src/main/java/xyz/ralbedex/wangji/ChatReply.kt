/*
 * Builds one streaming chat request from the conversation and sends it through Ai.callWithRetry on
 * the IO dispatcher. The message list is a system prompt followed by the windowed history. Each
 * entry's text is run through Ai.stamped with a stamp computed against the previous timestamped
 * entry. If no user message carries its own ctx, a live block is built once and prefixed only to
 * the final message, and only when that message is from the user. Only the final message can
 * inline its image, as a base64 JPEG data URL.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 正常对话。
internal suspend fun chatReply(
    ctx: Context,
    history: List<Ai.Msg>,
    chatId: String,
    onDelta: ((Ai.Delta) -> Unit)? = null,
    thinking: Boolean = false,
): Ai.Reply {
    // A null route ends the call with NoKey before the live block or the body is built.
    val route = Ai.route(ctx) ?: return Ai.Reply.Fail(Ai.FailKind.NoKey)
    val hasCtx = history.any { it.role == "user" && it.ctx.isNotBlank() }
    val live = if (hasCtx) "" else Ai.liveBlock(ctx, history, chatId)
    // Holds the timestamp of the latest entry whose ts is above 0, which is passed to msgStamp for
    // the next entry; entries with ts 0 leave it unchanged.
    var last = 0L
    val body = buildJsonObject {
        put("model", "deepseek-flash")
        put("temperature", 1.0)
        put("max_tokens", 3000)
        put("stream", true)
        putJsonObject("thinking") { put("type", if (thinking) "enabled" else "disabled") }
        putJsonArray("messages") {
            add(buildJsonObject { put("role", "system"); put("content", Ai.chatSystem(ctx)) })
            val hist = Ai.window(history)
            hist.forEachIndexed { i, m ->
                val stamp = TimeFmt.msgStamp(m.ts, last)
                if (m.ts > 0) last = m.ts
                // 没有 ctx 时，只给最后一条 user 消息补上实时信息块
                val tick = m.ctx.ifBlank { if (!hasCtx && i == hist.lastIndex && m.role == "user") live else "" }
                add(buildJsonObject {
                    put("role", m.role)
                    // If Img.base64 returns null, the message takes the plain-text branch below
                    // and gets the image note in place of the picture.
                    val jpg = if (m.image != null && i == hist.lastIndex) Img.base64(ctx, m.image) else null
                    if (jpg != null) {
                        putJsonArray("content") {
                            add(buildJsonObject {
                                put("type", "text")
                                put("text", tick + Ai.stamped(stamp, m.content.ifBlank { "看看这个。" }))
                            })
                            add(buildJsonObject {
                                put("type", "image_url")
                                putJsonObject("image_url") { put("url", "data:image/jpeg;base64,$jpg") }
                            })
                        }
                    } else {
                        put("content", tick + Ai.stamped(
                            stamp,
                            if (m.image != null) "（我发了一张图）${m.content}" else m.content))
                    }
                })
            }
        }
    }
    // The request blocks while it streams, so it runs on IO, never on the caller's main thread.
    return withContext(Dispatchers.IO) { Ai.callWithRetry(route, body, onDelta) }
}
