/*
 * Turns free text into stored rules, notes and memos. run trims the input, clips it to MAX_CHARS
 * and passes it to organizeImport, then hands the returned text to apply on the IO dispatcher and
 * turns the counts into a message. apply extracts a JSON object and keeps capped, cleaned and
 * deduplicated entries from "rules", "notes" and "memos", writes them through Self and Memory, and
 * counts what was new, overwritten or skipped. stage is called before each of the two phases so a
 * caller can show progress.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Importer {

    data class Outcome(val ok: Boolean, val message: String)

    /**
     * rules and notes count only texts that were not stored before, while memos counts every
     * successful upsert including overwrites, so total includes overwritten memos too.
     */
    data class Done(
        val rules: Int, val notes: Int,
        val memos: Int, val updated: Int, val skipped: Int,
    ) { val total get() = rules + notes + memos }

    /** 单次导入给模型的原文上限。超过就只整理前面这部分。 */
    const val MAX_CHARS = 12_000

    private const val MAX_RULES = 20
    private const val MAX_NOTES = 20
    private const val MAX_MEMOS = 60
    private const val MAX_LINE = 120

    /**
     * 整理一段任意文本，把整理出来的规矩、经验和长记忆写入。
     */
    suspend fun run(
        ctx: Context,
        raw: String,
        stage: (String) -> Unit,
    ): Outcome {
        val input = raw.trim()
        if (input.isEmpty()) return Outcome(false, "没读到内容。")

        // Only the first MAX_CHARS characters are kept, e.g. 15,000 characters become 12,000, and
        // the success message then notes the cut.
        val clipped = input.length > MAX_CHARS
        stage("正在整理…")
        val out = organizeImport(if (clipped) input.take(MAX_CHARS) else input, ctx)
            ?: return Outcome(false, "整理没成，再试一次。")

        stage("正在写入…")
        val done = withContext(Dispatchers.IO) { apply(ctx, out) }
            ?: return Outcome(false, "整理出来的东西看不懂，再试一次。")

        // A parsed result with nothing usable, e.g. every entry empty or repeated, is still
        // reported as a failure.
        if (done.total == 0) return Outcome(false, "没整理出能记的东西。")

        val tail = if (clipped) "（原文太长，只整理了前 $MAX_CHARS 字）" else ""
        return Outcome(true, summary(done) + tail)
    }

    /**
     * Returns null only when no JSON can be cut out or it does not parse as an object; an object
     * without the expected keys yields a Done of zeros.
     */
    fun apply(ctx: Context, raw: String): Done? {
        val cut = Consolidate.extractJson(raw) ?: return null
        val root = try {
            org.json.JSONObject(cut)
        } catch (_: Throwable) {
            return null
        }

        var skipped = 0
        // 同一批里相同内容只算一次
        val seen = mutableSetOf<String>()
        // Keys join kind and value, so the same text can be kept once as a rule and once as a
        // note, but a second copy within one kind is skipped.
        fun unique(kind: String, value: String): Boolean {
            if (!seen.add("$kind:$value")) { skipped++; return false }
            return true
        }

        // 取出某一类的条目：超出上限、空的、重复的都算跳过
        fun pick(kind: String, limit: Int): List<String> {
            val all = lines(root, kind).map(::clean)
            // Entries past the limit count as skipped before filtering, e.g. 25 rules give 5
            // skipped and at most 20 kept.
            if (all.size > limit) skipped += all.size - limit
            return all.take(limit).filter {
                if (it.isEmpty()) { skipped++; false } else unique(kind, it)
            }
        }

        // 规矩 + 经验：只追加。
        val beforeUser = Self.items(ctx, 0).toSet()
        val rules = pick("rules", MAX_RULES)
        rules.forEach { Self.add(ctx, 0, it) }
        val afterUser = Self.items(ctx, 0).toSet()
        val ruleNew = rules.count { it in afterUser && it !in beforeUser }

        val beforeNotes = Self.items(ctx, 1).toSet()
        val notes = pick("notes", MAX_NOTES)
        notes.forEach { Self.add(ctx, 1, it) }
        val afterNotes = Self.items(ctx, 1).toSet()
        val noteNew = notes.count { it in afterNotes && it !in beforeNotes }

        // Kept entries that did not turn out new are added to skipped here.
        skipped += rules.size - ruleNew + (notes.size - noteNew)

        // 长记忆：upsert —— 标题已存在的算覆盖
        val memosBefore = Memory.list(ctx).map { it.title }.toSet()
        val memos = root.optJSONArray("memos")
        var memoAdded = 0
        var memoUpdated = 0
        if (memos != null) {
            if (memos.length() > MAX_MEMOS) skipped += memos.length() - MAX_MEMOS
            for (i in 0 until memos.length().coerceAtMost(MAX_MEMOS)) {
                val o = memos.optJSONObject(i) ?: run { skipped++; continue }
                val title = Memory.oneLine(o.optString("title"), 40)
                val body = o.optString("body").trim()
                if (title.isEmpty() || body.isEmpty()) { skipped++; continue }
                if (!unique("m", title)) continue   // unique already counts it as skipped
                // Missing level defaults to 2 and is clamped, e.g. 5 becomes 3.
                val level = o.optInt("level", 2).coerceIn(1, 3)
                if (Memory.upsert(ctx, title, body, level)) {
                    memoAdded++
                    if (title in memosBefore) memoUpdated++
                } else skipped++
            }
        }

        return Done(
            rules = ruleNew, notes = noteNew,
            memos = memoAdded, updated = memoUpdated, skipped = skipped,
        )
    }

    private fun summary(d: Done): String {
        val parts = mutableListOf<String>()
        if (d.rules > 0) parts.add("${d.rules} 条规矩")
        if (d.notes > 0) parts.add("${d.notes} 条经验")
        if (d.memos > 0) {
            parts.add(
                if (d.updated > 0) "${d.memos} 条记忆（${d.updated} 条覆盖旧的）"
                else "${d.memos} 条记忆"
            )
        }
        // run calls this only after total is above zero, so parts is never empty.
        val sb = StringBuilder("写入：").append(parts.joinToString("、"))
        if (d.skipped > 0) sb.append("；跳过 ${d.skipped} 条重复或空的")
        return sb.append("。").toString()
    }

    /**
     * Accepts either an array or a single string; a missing key or a blank string gives an empty
     * list.
     */
    internal fun lines(root: org.json.JSONObject, key: String): List<String> {
        val arr = root.optJSONArray(key)
        if (arr != null) return (0 until arr.length()).map { arr.opt(it)?.toString() ?: "" }
        return root.optString(key).trim().takeIf { it.isNotEmpty() }?.let { listOf(it) }.orEmpty()
    }

    /**
     * "1. 早睡\n早起" becomes "早睡 早起": lines are joined by spaces, leading list markers and digits are
     * stripped, and whitespace is collapsed.
     */
    private fun clean(s: String): String =
        s.replace("\r", "").lines().joinToString(" ") { it.trim() }
            .replace(Regex("^[-*•\\d.、)）\\s]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_LINE)
}
