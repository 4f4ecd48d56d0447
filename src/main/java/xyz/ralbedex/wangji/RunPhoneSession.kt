/*
 * Runs the full session loop; any throwable still ends the session with a failure message instead
 * of silence.
 */
package xyz.ralbedex.wangji

import android.content.Context

// 启程：跑完整个会话循环；出错时至少给出结局，别整句无声。
internal suspend fun runPhoneSession(app: Context, chatId: String, goal: String) {
    try {
        PhoneSession.loop(app, chatId, goal)
    } catch (t: Throwable) {
        PhoneSession.finish(app, "没做成：" + (t.message ?: "出了点问题") + "。")
    }
}
