/*
 * Holds app settings and small bits of state in one private SharedPreferences file. Each getter
 * reads its key with a fallback default, and each setter writes it back with apply(). A few values
 * are derived rather than stored as-is: firstSeen computes a start time once and caches it,
 * palette turns five colors into hex text and back, and persona tries PromptFeed, then a bundled
 * asset, then a built-in line.
 */
package xyz.ralbedex.wangji

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 轻量配置，都存在 SharedPreferences 里。
 */
object Prefs {

    /**
     * Every accessor calls this helper to get the same named file, so a value written with apply()
     * is visible to the next read in the same process.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("wangji_prefs", Context.MODE_PRIVATE)

    private const val KEY = "api_key"
    /**
     * The key is trimmed on read as well as on write, so a value made only of spaces counts as no
     * key at all.
     */
    fun ownApiKey(ctx: Context): String = sp(ctx).getString(KEY, "")?.trim().orEmpty()

    /** 有没有自己填的 Key */
    fun usingOwnKey(ctx: Context): Boolean = ownApiKey(ctx).isNotBlank()
    fun setApiKey(ctx: Context, v: String) = sp(ctx).edit().putString(KEY, v.trim()).apply()

    // --- 深度思考：默认"开" ---
    fun thinkingEnabled(ctx: Context): Boolean = sp(ctx).getBoolean("thinking", true)
    fun setThinking(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("thinking", v).apply()

    // --- 问候：默认开 ---
    fun greetEnabled(ctx: Context): Boolean = sp(ctx).getBoolean("greet", true)
    fun setGreet(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("greet", v).apply()

    fun greetAt(ctx: Context): Long = sp(ctx).getLong("greet_at", 0L)   // 0 = 还没问候过
    fun setGreetAt(ctx: Context, v: Long) = sp(ctx).edit().putLong("greet_at", v).apply()

    fun lastChat(ctx: Context): String = sp(ctx).getString("last_chat", "") ?: ""
    fun setLastChat(ctx: Context, id: String) = sp(ctx).edit().putString("last_chat", id).apply()
    fun lastUserAt(ctx: Context): Long = sp(ctx).getLong("last_user_at", 0L)
    fun setLastUserAt(ctx: Context, v: Long) = sp(ctx).edit().putLong("last_user_at", v).apply()

    /** 陪伴起点，算出来一次之后不变 */
    fun firstSeen(ctx: Context): Long {
        val prefs = sp(ctx)
        // Once any positive value has been stored, it is returned unchanged on every later call.
        val cur = prefs.getLong("first_seen", 0L)
        if (cur > 0) return cur
        // 没存过：取 journal 的最后一个日期；没有或解析失败就用现在。结果写回去
        val d = runCatching { Brain.journalKeys(ctx).lastOrNull() }.getOrNull()
        // The date text is parsed as local midnight of that day. A null date or a parse failure
        // falls back to the current time.
        val at = runCatching {
            d?.let { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(it)?.time }
        }.getOrNull() ?: System.currentTimeMillis()
        // Writing the value back fixes it, so later calls return the same start time instead of
        // recomputing it.
        prefs.edit().putLong("first_seen", at).apply()
        return at
    }

    /** 最后一次"主动找用户"的时间 */
    fun lastProactiveAt(ctx: Context): Long = sp(ctx).getLong("last_proactive_at", 0L)
    fun setLastProactiveAt(ctx: Context, v: Long) = sp(ctx).edit().putLong("last_proactive_at", v).apply()

    /** 上一次上屏的那句主动台词，和它的时间 */
    fun lastMeetLine(ctx: Context): String = sp(ctx).getString("last_meet_line", "") ?: ""
    fun lastMeetAt(ctx: Context): Long = sp(ctx).getLong("last_meet_at", 0L)
    /**
     * The line and its time are written in one edit, so the pair is updated together.
     */
    fun setLastMeet(ctx: Context, line: String, at: Long) =
        sp(ctx).edit().putString("last_meet_line", line).putLong("last_meet_at", at).apply()

    /** 上次主动见面的日期 */
    fun lastMeetDay(ctx: Context): String = sp(ctx).getString("last_meet_day", "") ?: ""
    fun setLastMeetDay(ctx: Context, v: String) = sp(ctx).edit().putString("last_meet_day", v).apply()

    /** 上次问"是不是刚醒"的时间 */
    fun wakeupAskedAt(ctx: Context): Long = sp(ctx).getLong("wakeup_asked", 0L)
    fun setWakeupAskedAt(ctx: Context, v: Long) = sp(ctx).edit().putLong("wakeup_asked", v).apply()

    /** 上次整理记忆的日期 */
    fun lastConsolidated(ctx: Context): String = sp(ctx).getString("consolidated_on", "") ?: ""
    fun setLastConsolidated(ctx: Context, v: String) = sp(ctx).edit().putString("consolidated_on", v).apply()

    /** 上次问的时间 */
    fun lastAsk(ctx: Context): Long = sp(ctx).getLong("last_ask", 0L)
    fun setLastAsk(ctx: Context, v: Long) = sp(ctx).edit().putLong("last_ask", v).apply()

    // --- 首页文案：没存过或为空时用默认 ---
    val DEFAULT_HERO_TITLE = "我在这里，\n替你记着。"
    val DEFAULT_HERO_SUB = "告诉我你要做什么。\n我会挑一个你不经意的时刻，来找你。"

    /**
     * A missing value, or one the setter trimmed down to empty, shows the default title.
     */
    fun heroTitle(ctx: Context): String =
        sp(ctx).getString("hero_title", "")?.takeIf { it.isNotBlank() } ?: DEFAULT_HERO_TITLE
    fun setHeroTitle(ctx: Context, v: String) =
        sp(ctx).edit().putString("hero_title", v.trim()).apply()

    fun heroSub(ctx: Context): String =
        sp(ctx).getString("hero_sub", "")?.takeIf { it.isNotBlank() } ?: DEFAULT_HERO_SUB
    fun setHeroSub(ctx: Context, v: String) =
        sp(ctx).edit().putString("hero_sub", v.trim()).apply()

    // --- 动效档位：默认 1 ---
    fun motionGear(ctx: Context): Int = sp(ctx).getInt("motion_gear", 1)
    fun setMotionGear(ctx: Context, v: Int) = sp(ctx).edit().putInt("motion_gear", v).apply()

    // --- 背景风格：默认 0 ---
    fun bgStyle(ctx: Context): Int = sp(ctx).getInt("bg_style", 0)
    fun setBgStyle(ctx: Context, v: Int) = sp(ctx).edit().putInt("bg_style", v).apply()

    // --- 调色板：5 个颜色，十六进制、逗号分隔存 ---
    // null = 没存过或解析失败
    fun palette(ctx: Context): IntArray? {
        // A missing key, or a value without exactly five parts, gives null. That includes arrays
        // of any other length written by setPalette.
        val raw = sp(ctx).getString("palette", null) ?: return null
        val parts = raw.split(",")
        if (parts.size != 5) return null
        // Each part is parsed as a base-16 Long and then narrowed to Int, so "ff000000" reads back
        // as the negative ARGB value -16777216. One bad part makes the whole result null.
        return runCatching { IntArray(5) { parts[it].toLong(16).toInt() } }.getOrNull()
    }

    fun setPalette(ctx: Context, colors: IntArray?) {
        if (colors == null) {
            // Removing the key makes palette() return null again.
            sp(ctx).edit().remove("palette").apply()
            return
        }
        // Masking to 32 unsigned bits writes -16777216 as "ff000000" instead of "-1000000", which
        // is the form palette() parses back.
        val s = colors.joinToString(",") { (it.toLong() and 0xFFFFFFFFL).toString(16) }
        sp(ctx).edit().putString("palette", s).apply()
    }

    /**
     * 人格：优先 PromptFeed 下发的；没有就读资产里的 persona.md；再不行用内置的一句。
     */
    private const val DEFAULT_PERSONA =
        "你是忘迹，住在小舟手机里的伴侣。替他记着他说过要做的事。说口语，长短不齐，可以不确定，不说教，不像客服，不煽情。"
    fun persona(ctx: Context): String {
        // A non-null PromptFeed value wins outright, even before the asset is read.
        PromptFeed.persona(ctx)?.let { return it }
        // If the asset can't be opened or read, or contains only whitespace, the code falls
        // through to the built-in persona.
        val bundled = runCatching {
            ctx.assets.open("persona.md").bufferedReader().use { it.readText().trim() }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        return bundled ?: DEFAULT_PERSONA
    }
}
