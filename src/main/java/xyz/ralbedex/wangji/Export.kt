package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导出：聊天、记忆、待办、日记，连同规矩和经验，整份存成一个 JSON，只在本机生成。
 * rules / notes / memos 和 Importer.apply 读的是同一个样子，备份文件能再导回来。
 * 自填的 key 不导出。
 */
object Export {
    private val json = Json { prettyPrint = true }

    /** 如 wangji-2026-04-25-101303.json */
    fun fileName(): String =
        "wangji-" + SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.CHINA).format(Date()) + ".json"

    fun snapshot(ctx: Context): String = json.encodeToString(JsonObject.serializer(), buildJsonObject {
        put("app", "wangji")
        put("version", BuildConfig.VERSION_NAME)
        put("exportedAt", System.currentTimeMillis())
        putJsonArray("rules") { Self.items(ctx, 0).forEach { add(it) } }
        putJsonArray("notes") { Self.items(ctx, 1).forEach { add(it) } }
        putJsonArray("memos") {
            Memory.list(ctx).forEach { m ->
                addJsonObject {
                    put("title", m.title); put("body", memoBody(ctx, m))
                    put("level", m.level); put("date", m.date)
                }
            }
        }
        put("plans", json.encodeToJsonElement(ListSerializer(Plan.serializer()), Store.load(ctx)))
        put("chats", json.encodeToJsonElement(ListSerializer(Chat.serializer()), ChatStore.all(ctx)))
        // 脑子里的原文件（日记、月度摘要、记忆文件……），按相对路径
        put("brain", JsonObject(Brain.dump(ctx).mapValues { JsonPrimitive(it.value) }))
    })

    /** 记忆文件是「# 标题 / 日期和重要度 / 正文」三段，空行隔开，这里只取正文。 */
    private fun memoBody(ctx: Context, m: Memo): String =
        Memory.read(ctx, m.path)?.split("\n\n", limit = 3)?.getOrNull(2)?.trim().orEmpty()
}
