/*
 * Greets the user once per day when the app returns to the foreground after a long absence, and
 * stores the greeting in Prefs so line can keep showing it. The day and time are written before
 * the IO coroutine starts, so a failed generation still blocks another attempt until the next day.
 * The text comes from meetLine, or from Ai.localMeet(away) when that throws or is empty. It is
 * appended to the chat history, then passed to onLine on the main thread.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 「无紧急就主动找你」：你久不开网机，回来时它先找你。
 *   · 久别(≥6h) 且距上次主动找你 ≥3h 且今天未找过 → 生成一句（在线 AI 失败或为空时用本地台词），
 *     写进聊天流，并交给 onLine 在主线程显示。
 * 简化：本地记录时间，app 回来时判——不必真的后台定时。
 */
object Encounter {
    /** 正在生成时为 true，防止重复触发。 */
    @Volatile private var running = false
    /** 最近一句找你的话：还在显示窗口内就返回，否则返回空串。 */
    fun line(ctx: Context): String {
        val s = Prefs.lastMeetLine(ctx); if (s.isBlank()) return ""
        val age = System.currentTimeMillis() - Prefs.lastMeetAt(ctx)
        // A negative age, from a clock moved backwards, also hides the line; a line shown 13 hours
        // ago returns "".
        return if (age in 0..SHOW_MS) s else ""
    }

    /** 回前台时调一次。条件满足就生成一句，交给 onLine 回主线程显示。 */
    fun maybe(ctx: Context, onLine: (String) -> Unit) {
        if (!Prefs.greetEnabled(ctx)) return
        val now = System.currentTimeMillis()
        val last = Prefs.lastUserAt(ctx)
        // Zero means no use has been recorded yet, so a first launch never greets.
        if (last <= 0) return
        val away = now - last
        if (away < MIN_AWAY_MS) return                                   // 没久别，不打扰
        if (now - Prefs.lastProactiveAt(ctx) < MIN_PROACTIVE_GAP_MS) return   // 找你有间隔
        if (Prefs.lastMeetDay(ctx) == Brain.dayKey(now)) return          // 今天已找过
        // This blocks a second trigger while one generation is still in flight.
        if (running) return
        running = true
        Prefs.setLastMeetDay(ctx, Brain.dayKey(now))                     // 锁住今天（生成中也不重复）
        Prefs.setLastProactiveAt(ctx, now)
        val app = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val line = runCatching { meetLine(app) }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: Ai.localMeet(away)
                runCatching { ChatStore.appendAssistant(app, line) }   // 写进聊天流，聊天页也看得见
                Prefs.setLastMeet(app, line, now)
                // The finally block clears running even when saving or the callback throws, so
                // later days can trigger again.
                withContext(Dispatchers.Main) { onLine(line) }
            } finally { running = false }
        }
    }

    private const val MIN_AWAY_MS = 6 * 3600_000L      // 久别阈值：6 小时
    private const val MIN_PROACTIVE_GAP_MS = 3 * 3600_000L // 主动找你的最小间隔：3 小时
    private const val SHOW_MS = 12 * 3600_000L         // 找你的话停留窗口：12 小时
}
