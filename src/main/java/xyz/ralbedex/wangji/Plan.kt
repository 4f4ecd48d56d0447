/*
 * Serializable record of one plan: its text, time window, status and repeat rule, plus when it
 * will next announce itself.
 */
package xyz.ralbedex.wangji

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val windowStart: Long,
    val windowEnd: Long,
    val scheduledAt: Long = 0L,          // 当前计划时间
    val createdAt: Long = System.currentTimeMillis(),
    val status: String = "pending",
    val lastWish: String = "",
    val nudges: Int = 0,                 // 已再提醒次数
    val repeat: String = "none",
    val closedAt: Long = 0L              // 关闭的时刻
) {
    /** 最近一次会来提示的时刻：排好的 scheduledAt（没排过用 windowStart）；重复的计划已早于 ref 时按规则顺延到 ref 之后。 */
    fun announceAt(ref: Long): Long {
        // A zero scheduledAt counts as never scheduled, so windowStart is used instead.
        val at = if (scheduledAt > 0) scheduledAt else windowStart
        // Only repeating plans already before ref are moved forward; a one-off plan in the past
        // returns its old time.
        return if (repeat == "none" || at >= ref) at else Scheduler.nextAfter(at, repeat, ref)
    }
}
