/*
 * Converts epoch-millisecond times into Chinese display strings, and converts in both directions
 * between a Plan's window and a picker selection. The picker selection is a day offset, hour,
 * minute and window length. gap is the shared duration formatter behind ago and msgStamp, and
 * stripStamp removes the bracketed prefix that msgStamp writes. windowAt and previewLabel build a
 * start time through atOffset. selectionOf and windowIndexOf go the other way, from stored times
 * back to picker state. All calendar math and formatting use the device's default time zone.
 */
package xyz.ralbedex.wangji

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 中文时间格式：时间间隔、候选时间窗、窗口选择器、消息时间戳。 */
object TimeFmt {
    private val hmFmt = SimpleDateFormat("HH:mm", Locale.CHINA)
    private val mdhmFmt = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

    // ── 窗口分钟档（Plan.windowStart/windowEnd 是区间；长度=毫秒差 /1000/60）──
    // 0 = 准时 → end==start；其余档 windowEnd = windowStart + minutes*60000。
    val windowMinutes: List<Int> = listOf(0, 15, 30, 60, 180)
    /**
     * Labels pair with windowMinutes by index, so both lists must keep the same length and order.
     */
    val windowLabels: List<String> = listOf("准时", "15 分钟", "30 分钟", "1 小时", "3 小时")

    // 默认选中 index（30 分钟档）
    const val DEFAULT_WINDOW_INDEX = 2

    // ── 周期重复 ──
    val repeatValues: List<String> = listOf("none", "daily", "weekdays", "weekly")
    val repeatLabels: List<String> = listOf("只一次", "每天", "工作日", "每周")
    /**
     * An unknown value gives indexOf -1, which is lifted to 0, so it reads as "none".
     */
    fun repeatIndexOf(v: String): Int = repeatValues.indexOf(v).coerceAtLeast(0)
    fun repeatLabel(v: String): String =
        repeatLabels.getOrElse(repeatIndexOf(v)) { repeatLabels[0] }

    // 计划副标题后缀：非「只一次」才显示
    fun repeatSuffix(p: Plan): String =
        if (p.repeat == "none") "" else "· ${repeatLabel(p.repeat)}"

    fun hm(t: Long): String = hmFmt.format(Date(t))
    fun mdhm(t: Long): String = mdhmFmt.format(Date(t))

    /** 紧凑间隔：刚 / x 分钟 / x 小时 y 分 / x 天 y 小时 / x 个多月 */
    fun gap(ms: Long): String {
        // Negative spans clamp to zero and division drops seconds: 59,999 ms is 0 minutes, giving
        // "刚".
        val m = ms.coerceAtLeast(0) / 60000   // 分钟
        if (m < 1) return "刚"
        if (m < 60) return "$m 分钟"
        if (m < 60 * 24) {
            val h = m / 60; val mm = m % 60
            return if (mm == 0L) "$h 小时" else "$h 小时 $mm 分"
        }
        if (m < 60 * 24 * 30) {
            // Example: m = 1,565 gives d = 1 and hh = 125 / 60 = 2, so "1 天 2 小时".
            val d = m / (60 * 24); val hh = (m % (60 * 24)) / 60
            return if (hh == 0L) "$d 天" else "$d 天 $hh 小时"
        }
        // Months are fixed 30-day blocks, so 43,200 minutes reads "1 个多月".
        return "${m / (60 * 24 * 30)} 个多月"
    }

    /** 距某时刻的间隔："3 天前" / "刚刚" / "还没"（t<=0 时）。 */
    fun ago(t: Long): String {
        if (t <= 0) return "还没"
        val g = gap(System.currentTimeMillis() - t)
        // Special-cased so the result is "刚刚" rather than "刚前".
        return if (g == "刚") "刚刚" else "${g}前"
    }

    /** 消息头时间戳：[7月20日 14:33 · 距上条 3 天 2 小时]
     *  与上条消息间隔 ≥ 1h 时才带「距上条」部分。 */
    fun msgStamp(ts: Long, prev: Long): String {
        if (ts <= 0) return ""
        // A missing previous time or an out-of-order pair yields zero, so no "距上条" part is added.
        val gapMs = if (prev > 0 && ts > prev) ts - prev else 0L
        val gapStr = if (gapMs >= 3600000L) " · 距上条 ${gap(gapMs)}" else ""
        return "[${mdhm(ts)}$gapStr]"
    }

    /**
     * Matches a leading stamp as msgStamp writes it, with any suffix up to the closing bracket
     * plus surrounding whitespace.
     */
    private val msgStampRegex = Regex("""^\s*\[\d{1,2}月\d{1,2}日 \d{1,2}:\d{2}[^\]]*]\s*""")

    fun stripStamp(s: String): String = s.replaceFirst(msgStampRegex, "")

    /** 候选时间窗的人话描述。 */
    fun windowLabel(p: Plan): String =
        if (isExact(p))
            // 准时档：给单一时刻
            "会在 ${mdhm(p.windowStart)} 准时来找你"
        else {
            // A window that crosses midnight shows the date on its end time as well.
            val end = if (sameDay(p.windowStart, p.windowEnd)) hm(p.windowEnd) else mdhm(p.windowEnd)
            "会在 ${mdhm(p.windowStart)} 到 $end 之间来找你"
        }

    private fun sameDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        // Comparing the year too keeps the same day-of-year in different years apart.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
            && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    /** end<=start 视为准时（单一时刻）。 */
    fun isExact(p: Plan): Boolean = p.windowEnd <= p.windowStart

    /** 反推一个 Plan 在 windowMinutes 列表里的 index（按 |档 - 实际| 距离最小）。 */
    fun windowIndexOf(p: Plan): Int {
        // Example: 45 minutes is 15 away from both 30 and 60, and minByOrNull keeps the first,
        // giving index 2.
        val mins = ((p.windowEnd - p.windowStart) / 60000).toInt().coerceAtLeast(0)
        return windowMinutes.indices.minByOrNull { kotlin.math.abs(windowMinutes[it] - mins) }
            ?: DEFAULT_WINDOW_INDEX
    }

    // ═════════ 时间选择器 ═════════

    /** 选择器的预览文案；所选时刻已过时给出提示。 */
    fun previewLabel(dayOffset: Int, hour: Int, minute: Int, windowMinutes: Int): String {
        val start = atOffset(dayOffset, hour, minute).timeInMillis
        // Only the text reports this case; windowAt returns the computed start even when it is
        // past.
        if (start <= System.currentTimeMillis()) return "这个时间已经过了，会改到一分钟后。"
        return if (windowMinutes <= 0) "会在 ${mdhm(start)} 准时来找你"
        else "会在 ${hm(start)} 到 ${hm(start + windowMinutes * 60000L)} 之间来找你"
    }

    /** dayOffset/hour/minute/windowMinutes → (windowStart, windowEnd)。windowMinutes=0 → (t, t)（精确）。 */
    fun windowAt(dayOffset: Int, hour: Int, minute: Int, windowMinutes: Int): Pair<Long, Long> {
        val start = atOffset(dayOffset, hour, minute).timeInMillis
        // Int times Long multiplies in Long; for example 180 adds 10,800,000 ms.
        return start to (start + windowMinutes * 60000L)
    }

    private fun atOffset(dayOffset: Int, hour: Int, minute: Int): Calendar =
        Calendar.getInstance().apply {
            // Moves days from now, then overwrites the time fields. Example: offset 1, 9:30 gives
            // tomorrow 09:30:00.000.
            add(Calendar.DAY_OF_YEAR, dayOffset)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

    /** 日期标签："今天 7/19"/"明天 7/20"/"后天 7/21" 之后用 "周三 7/22"。 */
    fun dayLabel(dayOffset: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
        val pre = when (dayOffset) {
            0 -> "今天"
            1 -> "明天"
            2 -> "后天"
            else -> when (c.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "周一"
                Calendar.TUESDAY -> "周二"
                Calendar.WEDNESDAY -> "周三"
                Calendar.THURSDAY -> "周四"
                Calendar.FRIDAY -> "周五"
                Calendar.SATURDAY -> "周六"
                else -> "周日"
            }
        }
        // Calendar months are zero-based.
        val mm = c.get(Calendar.MONTH) + 1
        val dd = c.get(Calendar.DAY_OF_MONTH)
        return "$pre $mm/$dd"
    }

    /** 从 windowStart 反推选中的 (dayOffset, hour, minute)。不在今后 14 天内时 dayOffset 为 0。 */
    fun selectionOf(t: Long): Triple<Int, Int, Int> {
        val target = Calendar.getInstance().apply { timeInMillis = t }
        val today = Calendar.getInstance()
        var dayOffset = 0
        // Searches only today through 13 days ahead; other dates keep offset 0 but still return
        // their hour and minute.
        for (i in 0 until 14) {
            val probe = Calendar.getInstance().apply { timeInMillis = today.timeInMillis; add(Calendar.DAY_OF_YEAR, i) }
            if (probe.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && probe.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) { dayOffset = i; break }
        }
        return Triple(dayOffset, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
    }

    /** 默认 selection：一分钟后（多在今天，一天最后一分钟里是明天）。 */
    fun defaultSelection(): Triple<Int, Int, Int> {
        // At 23:59 the added minute rolls into tomorrow, so selectionOf reports offset 1.
        val now = Calendar.getInstance().apply { add(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return selectionOf(now.timeInMillis)
    }
}
