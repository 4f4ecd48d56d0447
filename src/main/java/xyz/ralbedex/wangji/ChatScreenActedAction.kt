/*
 * Runs the actions in an Ai reply, together with what the user said, as a suspend callback that
 * returns null rather than throwing.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** 执行回复里的动作;异常吞掉,返回 null,不影响对话 */
internal class ChatScreenActedAction(
    private val ctx: Context,
    private val reply: Ai.Reply,
    private val userSaid: String,
) : suspend (CoroutineScope) -> Actions.Result? {
    /**
     * The cast to Ai.Reply.Ok sits inside runCatching, so a reply of any other kind also yields
     * null.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Actions.Result? { return runCatching { Actions.run(ctx, (reply as Ai.Reply.Ok).text, userSaid) }.getOrNull() }
}
