/*
 * Turns a search query or a page URL into a short block of readable text, doing the network work
 * on the IO dispatcher. search and fetch check their input and then share post. post calls the
 * endpoint directly when the user has their own key. Otherwise it sends the operation name and
 * body through Secure using the cloud token. The JSON reply is reduced to plain text by
 * parseSearch, which walks the tree through collect, or by parsePage. A failed direct request or a
 * failed parse gives null instead of throwing.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

// 网络补充：经 DeepSeek 的工具端点搜索、抓取网页正文。
// 有自己的 key 时直达端点；没有则凭云端 token 经 Secure 转发。
object Web {
    /**
     * These URLs are used only on the own-key path; the relayed path picks the operation through
     * OP_SEARCH or OP_FETCH instead.
     */
    internal var searchUrl = "https://api.deepseek.com/v1/tools/search"
    internal var fetchUrl = "https://api.deepseek.com/v1/tools/fetch"

    const val OP_SEARCH = "tools.search"
    const val OP_FETCH = "tools.fetch"

    /**
     * In search this cap is applied after all entries are joined, so the last entry can be cut off
     * partway through.
     */
    private const val MAX_CHARS = 4000

    /**
     * One client is shared by all direct requests: it waits up to 8 s to connect and 30 s for each
     * read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /** 搜索关键词。空串、解析不动、取不到 → null。 */
    suspend fun search(ctx: Context, query: String): String? = withContext(Dispatchers.IO) {
        // A blank query returns before any key lookup or network call.
        if (query.isBlank()) return@withContext null
        post(ctx, searchUrl, OP_SEARCH, buildJsonObject { put("query", query.trim()) })?.let { parseSearch(it) }
    }

    /** 抓一页 URL，取正文。非法 URL、解析不动、取不到 → null。 */
    suspend fun fetch(ctx: Context, url: String): String? = withContext(Dispatchers.IO) {
        val u = url.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) return@withContext null
        post(ctx, fetchUrl, OP_FETCH, buildJsonObject { put("url", u) })?.let { parsePage(it) }
    }

    // 有自己的 key：直接请求端点，失败或非成功响应 → null。
    // 没有 key：凭云端 token 走 Secure，非 200 → null；token 也没有 → null。
    private fun post(ctx: Context, url: String, op: String, body: JsonObject): JsonElement? {
        val key = Prefs.ownApiKey(ctx)
        // The user's own key takes precedence; the cloud token is read only when the key is blank.
        if (key.isBlank()) {
            val token = Cloud.token(ctx)
            if (token.isBlank()) return null
            val reply = Secure.call(op, body, token)
            // Any status other than exactly 200 counts as failure, including other 2xx codes.
            return if (reply.status == 200) reply.body else null
        }
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // runCatching turns IO errors and malformed JSON into null, and use closes the response
        // either way.
        return runCatching {
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use null
                // A missing body becomes "", which fails to parse and so also ends as null.
                json.parseToJsonElement(r.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    // 端点原样回来啥样我们先不信：尽量从对象里捞可读字段拼成一段，没把握就 null，不硬塞。
    private fun parseSearch(raw: JsonElement): String? = runCatching {
        val out = mutableListOf<String>()
        collect(raw, out)
        // Entries are separated by blank lines; if nothing was collected, the empty join becomes
        // null.
        out.joinToString("\n\n").take(MAX_CHARS).ifBlank { null }
    }.getOrNull()

    /**
     * The walk is depth-first. For example, {"results":[{"title":"A","url":"u","summary":"S"}]}
     * has no text at the top, so the walk descends and yields "A\nS\nu". The children of a matched
     * object are not visited.
     */
    private fun collect(el: JsonElement, out: MutableList<String>) {
        when (el) {
            is JsonObject -> {
                val title = (el["title"] as? JsonPrimitive)?.contentOrNull
                val url = (el["url"] as? JsonPrimitive)?.contentOrNull
                // The first field present wins even when blank, so summary "" with content "x"
                // gives a blank body, and the walk recurses instead.
                val body = (el["summary"] as? JsonPrimitive)?.contentOrNull
                    ?: (el["content"] as? JsonPrimitive)?.contentOrNull
                    ?: (el["text"] as? JsonPrimitive)?.contentOrNull
                if (!body.isNullOrBlank() && (title != null || url != null)) {
                    out += buildString {
                        if (!title.isNullOrBlank()) append(title.trim()).append('\n')
                        // Each entry's text is trimmed and capped at 1200 chars.
                        append(body.trim().take(1200))
                        if (!url.isNullOrBlank()) append('\n').append(url.trim())
                    }
                } else {
                    el.values.forEach { collect(it, out) }
                }
            }
            is JsonArray -> el.forEach { collect(it, out) }
            else -> Unit
        }
    }

    private fun parsePage(raw: JsonElement): String? = runCatching {
        // Only a top-level object is read; arrays or primitives give null.
        val o = raw as? JsonObject ?: return@runCatching null
        val title = (o["title"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // The text field is taken from content, then text, then body; with none of them the page
        // gives null.
        val body = (o["content"] as? JsonPrimitive)?.contentOrNull
            ?: (o["text"] as? JsonPrimitive)?.contentOrNull
            ?: (o["body"] as? JsonPrimitive)?.contentOrNull
            ?: return@runCatching null
        buildString {
            // A non-blank title is rendered as a heading line above the text.
            if (title.isNotBlank()) append("# ").append(title.trim()).append("\n\n")
            append(body.trim().take(MAX_CHARS))
        }.ifBlank { null }
    }.getOrNull()
}
