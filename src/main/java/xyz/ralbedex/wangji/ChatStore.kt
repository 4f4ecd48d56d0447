/*
 * Keeps every chat in one JSON list under the app's files directory, read in full and rewritten in
 * full on each call. All reads go through all(), which renumbers bad message seqs and sorts chats
 * newest first by updatedAt. Each write reads the list, drops the chat with the same id, adds the
 * new version, re-sorts and writes the whole list back. The remembered last chat id in Prefs
 * decides which chat the append methods extend.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/** 本地持久多会话。存 JSON 文件，同步文件 IO。 */
object ChatStore {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }
    private fun file(ctx: Context) = File(ctx.filesDir, "chats.json")

    fun newId(): String = UUID.randomUUID().toString()

    @Synchronized
    fun all(ctx: Context): List<Chat> {
        // A missing, unreadable or unparsable file yields an empty list, never an exception. An
        // unparsable one is first copied aside, so the next write does not take it with it.
        return runCatching {
            val f = file(ctx); if (!f.exists()) return emptyList()
            json.decodeFromString(ListSerializer(Chat.serializer()), f.readText())
                .map { it.copy(msgs = normalize(it.msgs)) }
                .sortedByDescending { it.updatedAt }
        }.getOrElse { runCatching { file(ctx).copyTo(File(ctx.filesDir, "chats_unreadable.json"), overwrite = true) }; emptyList() }
    }

    @Synchronized
    fun get(ctx: Context, id: String): Chat? = all(ctx).find { it.id == id }

    /** 任一 seq 非正时，按位置重新编号（从 1 起）。 */
    internal fun normalize(msgs: List<Ai.Msg>): List<Ai.Msg> =
        if (msgs.isEmpty()) msgs
        else if (msgs.any { it.seq <= 0 }) msgs.mapIndexed { i, m -> m.copy(seq = i + 1) }
        else msgs

    /**
     * An empty list gives 1; seqs 1 and 4 give 5, so gaps are never filled.
     */
    fun nextSeq(msgs: List<Ai.Msg>): Int = (msgs.maxOfOrNull { it.seq } ?: 0) + 1

    @Synchronized
    fun save(ctx: Context, chat: Chat) {
        val old = all(ctx).firstOrNull { it.id == chat.id }?.msgs.orEmpty()
        // Stored messages come first and associateBy keeps the last one for each key, so an
        // incoming message replaces a stored one with the same seq. Stored seqs 1, 2, 3 plus
        // incoming 3, 4 give 1, 2, the incoming 3, and 4. Messages can be added or replaced here
        // but never removed.
        val merged = (old + normalize(chat.msgs))
            .associateBy { it.seq }
            .values
            .sortedBy { it.seq }
        val all = all(ctx).filter { it.id != chat.id }
        write(ctx, (all + chat.copy(msgs = merged)).sortedByDescending { it.updatedAt })
    }

    @Synchronized
    fun delete(ctx: Context, id: String) {
        get(ctx, id)?.msgs?.mapNotNull { it.image }?.forEach { Img.delete(ctx, it) }
        write(ctx, all(ctx).filterNot { it.id == id })
        // Clearing the id makes recent() fall back to the newest chat.
        if (Prefs.lastChat(ctx) == id) Prefs.setLastChat(ctx, "")
    }

    /** 记住的上次会话；若不存在，取最近一条。 */
    fun recent(ctx: Context): Chat? {
        val last = Prefs.lastChat(ctx)
        val list = all(ctx)
        return list.find { it.id == last } ?: list.firstOrNull()
    }

    /** 把一段助手文本追加进（或新建）会话，返回会话 id。 */
    @Synchronized
    fun appendAssistant(ctx: Context, text: String): String {
        val cur = recent(ctx)
        val id = cur?.id ?: newId()
        val base = cur?.msgs.orEmpty()
        val msgs = base + Ai.Msg("assistant", text, null, nextSeq(base), System.currentTimeMillis())
        // The title is rebuilt and updatedAt set to now, so this chat sorts first.
        val chat = Chat(id, titleOf(msgs), System.currentTimeMillis(), msgs)
        write(ctx, (all(ctx).filterNot { it.id == id } + chat).sortedByDescending { it.updatedAt })
        Prefs.setLastChat(ctx, id)
        return id
    }

    /** 把一段助手文本追加到最近的会话；没有会话时不做任何事。 */
    @Synchronized
    fun appendTool(ctx: Context, text: String) {
        val cur = recent(ctx) ?: return
        val msgs = cur.msgs + Ai.Msg("assistant", text, null, nextSeq(cur.msgs), System.currentTimeMillis())
        val chat = cur.copy(updatedAt = System.currentTimeMillis(), msgs = msgs)
        write(ctx, (all(ctx).filterNot { it.id == chat.id } + chat).sortedByDescending { it.updatedAt })
        Prefs.setLastChat(ctx, chat.id)
    }

    private fun write(ctx: Context, list: List<Chat>) {
        // A failed write is dropped without any sign to the caller.
        runCatching { file(ctx).writeText(json.encodeToString(ListSerializer(Chat.serializer()), list)) }
    }

    fun titleOf(msgs: List<Ai.Msg>): String {
        val first = msgs.find { it.role == "user" }?.content ?: msgs.firstOrNull()?.content ?: return "新对话"
        // Newlines become spaces and the result is cut to 18 characters.
        return first.replace("\n", " ").trim().ifBlank { "一张图" }.take(18)
    }
}
