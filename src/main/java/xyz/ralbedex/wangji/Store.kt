/*
 * Keeps the whole plan list as one JSON string in private SharedPreferences, so each read decodes
 * the full list and each write re-encodes it. add and update run load then save inside one lock,
 * while get, pending and history filter a fresh load.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** JSON 持久化：整表存 SharedPreferences。 */
object Store {
    private const val PREF = "wangji"
    private const val KEY = "plans"
    /**
     * Extra fields in stored JSON are skipped, so they don't send the data down the unreadable
     * path.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()   // 串行化"读-改-写"，防并发双写丢数据

    fun load(ctx: Context): List<Plan> {
        val s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // 解析失败时按空表处理；读不出的原文另存一份，后面的写入不会把它盖掉
        return runCatching { json.decodeFromString(ListSerializer(Plan.serializer()), s) }
            .getOrElse { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("${KEY}_unreadable", s).apply(); emptyList() }
    }

    fun save(ctx: Context, plans: List<Plan>) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, json.encodeToString(ListSerializer(Plan.serializer()), plans))
            .apply()
    }

    fun add(ctx: Context, plan: Plan) = synchronized(lock) {
        save(ctx, load(ctx) + plan)
    }

    /** 按 id 替换同 id 的条目；不存在时追加到末尾。 */
    fun update(ctx: Context, plan: Plan) = synchronized(lock) {
        val all = load(ctx)
        // Replacing keeps list order, and every entry with a matching id is replaced.
        save(ctx, if (all.any { it.id == plan.id }) all.map { if (it.id == plan.id) plan else it }
                  else all + plan)
    }

    fun get(ctx: Context, id: String): Plan? = load(ctx).find { it.id == id }
    fun pending(ctx: Context): List<Plan> = load(ctx).filter { it.status == "pending" }
    /**
     * Sorts newest first by closedAt, falling back to createdAt when closedAt is not positive;
     * closedAt 0 with createdAt 500 sorts as 500.
     */
    fun history(ctx: Context): List<Plan> =
        load(ctx).filter { it.status != "pending" }.sortedByDescending { it.closedAt.takeIf { c -> c > 0 } ?: it.createdAt }
}
