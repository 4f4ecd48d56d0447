/*
 * Runs one assistant reply for a chat. It appends an empty streaming assistant message and calls
 * chatReply in a loop on a copy of the history. Tool results and receipts go back to the model as
 * labelled user messages until the model stops asking, a repeat guard trips, or the round limit is
 * reached. Streaming text goes through writeStream, which stops taking effect once sealedFlag is
 * set. The result then replaces or removes the placeholder, and finish() persists the chat and
 * either reruns runReply for a queued message or delivers the pending slot.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.ralbedex.wangji.Ai.Msg
import xyz.ralbedex.wangji.Ai.Reply
import xyz.ralbedex.wangji.Img.Saved

/**
 * 一轮回复：流式请求模型、跑工具循环，最后落盘，再接着处理排队的消息。
 */
class ChatReplyJob(
    private val msgs: SnapshotStateList<Msg>,
    private val streamSeq: Int,
    private val thinkOn: Boolean,
    private val streamIdx: Ref.IntRef,
    private val revealed: SnapshotStateMap<Int, Boolean>,
    private val revealDone: SnapshotStateMap<Int, Boolean>,
    private val fresh: SnapshotStateMap<Int, Boolean>,
    private val ctx: Context,
    private val chatId: String,
    private val interrupted: AtomicBoolean,
    private val sealedFlag: Ref.BooleanRef,
    private val onPlansChanged: () -> Unit,
    private val runReply: Ref.ObjectRef<(() -> Unit)?>,
    private val main: Handler,
    private val sending: MutableState<Boolean>,
    private val previewMsgs: List<Msg>?,
    private val heights: SnapshotStateMap<Int, Float>,
    private val fontScale: Float,
    private val widthDp: Float,
    private val queued: MutableState<Pair<String, Saved?>?>,
    private val pendingSlot: MutableState<String?>,
    private val pendingSlotPic: MutableState<Saved?>,
) {
    suspend fun run() {
        // 出错时告诉用户卡在哪一步
        var stage = "跟她说话"
        // Reasoning builds up across rounds; each delta shows the text gathered so far plus that
        // delta's reasoning, so earlier rounds' thinking stays visible.
        val reasoning = Ref.ObjectRef<String>().apply { element = "" }   // 思考过程：随消息一起存
        var tools = ""                       // 调用了哪些命令：随消息一起存
        msgs.add(Msg("assistant", "", seq = streamSeq, ts = System.currentTimeMillis(), thinkingOn = thinkOn))
        // writeStream, keepHalf, removeStream and the final replacement all target the message at
        // this index.
        streamIdx.element = msgs.lastIndex
        // 流式这条直接标成已展示
        revealed[streamSeq] = true
        revealDone[streamSeq] = true
        fresh[streamSeq] = true
        try {
        // 送进模型前抹掉历史里的工具回执。落盘的消息不动，只清喂给模型的副本。
        var history = msgs.dropLast(1).map { it.copy(content = stripToolNotes(it.content)) }
        // 用户最后一句原话。history 在循环里会被重赋，所以在循环外取一次。
        val userText = history.lastOrNull { it.role == "user" }?.content ?: ""
        // Holds the visible text from tool rounds; the final message is this text followed by the
        // final result's text.
        val replyText = StringBuilder()
        var outcome: Reply? = null
        // 本轮已执行过的动作签名
        val exec = mutableSetOf<String>()
        // 已经查过的工具签名
        val shown = mutableSetOf<String>()
        var empty = 0   // 连续几轮没有新的查询
        for (attempt in 0 until MAX_TOOL_ROUNDS) {
            val reply = chatReply(ctx, history, chatId, onDelta = { delta ->
                if (interrupted.get()) return@chatReply
                writeStream(main, sealedFlag, streamIdx, msgs, thinkOn, Actions.visibleText(delta.text), (reasoning.element + delta.reasoning).trim(), tools)
            }, thinking = thinkOn)
            // A failed reply, or any interruption, ends the loop with that reply as the outcome;
            // an interrupted Ok reply is later kept half-finished.
            if (reply !is Reply.Ok || interrupted.get()) { outcome = reply; break }
            reasoning.element = (reasoning.element + "\n\n" + reply.reasoning).trim()
            val turn = Actions.parse(reply.text)

            // 电话往返交给 PhoneSession，这里只管回话
            val cmd = turn.cmds.firstOrNull { it.name == "phone_begin" }
            if (cmd != null) {
                val goal = cmd.args["goal"].orEmpty().ifBlank { userText }
                if (turn.text.isNotBlank()) replyText.append(turn.text.trim()).append("\n")
                val ok = PhoneSession.start(ctx, chatId, goal)
                if (!ok) replyText.append("先得把 Shizuku 和悬浮窗权限打开，设置里有。")
                // If the turn had no text and the phone session started, the outcome is "好，我去看看。";
                // if it failed to start, the permission hint is the text.
                outcome = Reply.Ok(replyText.toString().trim().ifBlank { if (ok) "好，我去看看。" else "还差点权限。" })
                // The outcome already carries these words; the final join adds replyText again.
                replyText.setLength(0)
                break
            }
            val toolCmds = turn.cmds.filter { it.name in Actions.TOOL_NAMES }
            val rcpts = turn.cmds.filter { it.name in Actions.RECEIPT_NAMES }
            // `&&` binds tighter than `||`: stop when the turn has neither tools nor receipts, or
            // when this is the last of the MAX_TOOL_ROUNDS attempts.
            if (toolCmds.isEmpty() && rcpts.isEmpty() || attempt >= MAX_TOOL_ROUNDS - 1) { outcome = reply; break }
            // 幂等护栏：这轮的动作全都执行过了，直接收口
            if (turn.cmds.none { sig(it) !in exec }) {
                // Every command in this turn was already run in an earlier round, so they are not
                // run again and the turn's text closes the reply.
                val t = turn.text.trim()
                outcome = Reply.Ok(t.ifBlank { "……" })
                break
            }
            // Runs the turn's commands on the IO dispatcher; a null result counts as no tools and
            // no notes.
            val result = withContext(Dispatchers.IO, ChatScreenActedAction(ctx, reply, userText))
            // Signatures are recorded only after execution, so an identical later turn trips the
            // guard above.
            turn.cmds.forEach { exec.add(sig(it)) }
            result?.tools?.forEach { tools += "\n$it" }
            result?.notes?.forEach { addNote(msgs, revealed, revealDone, it) }
            // Lets the repeated-query branch undo only the text added in this round.
            val replyBefore = replyText.length
            if (turn.text.isNotBlank()) replyText.append(turn.text.trim()).append("\n")
            // Tool lines come first, then notes, one per line.
            val note = ((result?.tools ?: emptyList<String>()) + (result?.notes ?: emptyList<String>())).joinToString("\n")
            if (toolCmds.isEmpty()) {
                // 纯回执轮：把回执喂回模型，再转一轮
                val ans = turn.text.ifBlank { "我改一下。" }
                val res = note.ifBlank { "（已经办了）" }
                // Receipts are marked as not coming from the user so the model does not treat them
                // as a new request.
                history = history + Msg("assistant", ans) +
                    Msg("user", "（这是你刚才做的回执，不是他在说话）\n$res")
                continue
            }
            stage = "帮她查"
            // Records whether this round already did something, so the feedback can tell the model
            // not to repeat it.
            val before = note.isNotBlank()
            val freshCalls = toolCmds.filter { sig(it) !in shown }
            // For example, if round 1 queries A, round 2 queries only A (empty becomes 1) and
            // round 3 queries only A again (empty becomes 2), the loop stops; any new query resets
            // the count.
            if (freshCalls.isEmpty()) {
                // 连续两轮都只查旧的：不再转，收口
                empty++
                if (empty >= 2) {
                    // 撤掉这轮追加的文字
                    replyText.setLength(replyBefore)
                    val t = turn.text.trim()
                    outcome = Reply.Ok(t.ifBlank { "……我这边翻不出别的了。" })
                    break
                }
            } else empty = 0
            toolCmds.forEach { shown.add(sig(it)) }
            val round = freshCalls.joinToString("") { "\n【查了：${it.brief()}】" }
            tools += round
            // 先把这轮的话和查询记录写进流式气泡
            writeStream(main, sealedFlag, streamIdx, msgs, thinkOn, turn.text.trim(), reasoning.element, tools)
            // With no new queries, nothing is run and the placeholder text below points the model
            // to its earlier results.
            val outs = if (freshCalls.isEmpty()) "" else runTools(ctx, freshCalls)  // 查询结果下一轮喂回模型
            val ans = turn.text.ifBlank { "我去翻翻。" }
            val res = outs.ifBlank { "（这些刚才查过了，结果在你上一条消息里）" }
            val noteSuffix = if (before) "\n（已经办了，别再重复：\n$note）" else ""
            val fb = "（下面这些是你要查的东西，不是他在说话）\n$res$noteSuffix"
            history = history + Msg("assistant", ans) + Msg("user", fb)
        }

        // Outcome is set before every break, so this fallback applies only if the loop body never
        // ran.
        val r = outcome ?: Reply.Fail(Ai.FailKind.BadReply)
        // 封住流式气泡，之后的流式写入不再生效
        sealedFlag.element = true
        // From here on, a failure is reported as happening while carrying out the reply.
        stage = "照她说的做"
        when (r) {
            is Reply.Ok -> {
                if (interrupted.get()) {
                    // An interrupted reply keeps whatever was streamed, with its reasoning and
                    // tool lines.
                    keepHalf(streamIdx.element, msgs, reasoning.element, thinkOn, tools)
                } else {
                    // If the action returns null, the reply's own text is used with no tools and
                    // no notes.
                    val finalResult = withContext(Dispatchers.IO, ChatScreenDoneAction(ctx, r, userText))
                        ?: Actions.Result(r.text, emptyList(), emptyList())
                    finalResult.tools.forEach { tools += "\n$it" }
                    val clean = TimeFmt.stripStamp((replyText.toString() + finalResult.text).trim())
                    // Nothing to show, so the placeholder is dropped instead of leaving an empty
                    // bubble.
                    if (clean.isBlank() && tools.isBlank()) {
                        removeStream(streamIdx.element, msgs)
                    } else if (streamIdx.element < msgs.size) {
                        // The bounds check allows for msgs having shrunk; the placeholder's
                        // original timestamp is kept.
                        msgs[streamIdx.element] = Msg("assistant", clean + tools, seq = streamSeq, ts = msgs[streamIdx.element].ts, thinking = reasoning.element, thinkingOn = thinkOn)
                    }
                    finalResult.notes.forEach { addNote(msgs, revealed, revealDone, it) }
                }
            }
            is Reply.Fail -> if (interrupted.get()) {
                keepHalf(streamIdx.element, msgs, reasoning.element, thinkOn, tools)
            } else {
                removeStream(streamIdx.element, msgs)
                // Without an interruption, a failure replaces the bubble with a readable note.
                addNote(msgs, revealed, revealDone, Ai.human(r.kind))
            }
        }
        } catch (e: Throwable) {
            // 取消照常抛出去
            if (e is CancellationException) throw e
            // Any other error drops the bubble, logs it with the current stage and tells the user
            // which step failed.
            removeStream(streamIdx.element, msgs)
            Crash.record(ctx, stage, e)
            addNote(msgs, revealed, revealDone, "刚才那步没做成（$stage）：" + Crash.describe(e))
        } finally {
            // 不管成败都要收尾
            finish()
        }
    }

    // 一轮跑完的收尾：关掉发送状态、落盘，再处理排队的消息
    fun finish() {
        sending.value = false
        // Saves the chat after every run, whether it succeeded, failed or threw.
        persist(previewMsgs, msgs, ctx, chatId, heights, fontScale, widthDp)
        onPlansChanged()
        // 有排队的消息就接着跑下一轮
        if (queued.value != null) {
            // The queue is cleared before runReply runs, so that run's own finish does not see it
            // again; runReply must be set here or !! throws.
            queued.value = null
            runReply.element!!()
            // A queued message wins over the pending slot, which stays for a later finish.
            return
        }
        // 否则送出暂存的那条，并清空暂存
        val slot = pendingSlot.value
        if (slot != null) {
            val pic = pendingSlotPic.value
            // Both slot fields are cleared before deliver, so the same slot is not delivered
            // twice.
            pendingSlot.value = null
            pendingSlotPic.value = null
            deliver(msgs, revealed, revealDone, fresh, ctx, chatId, runReply, previewMsgs, heights, fontScale, widthDp, slot, pic)
        }
    }
}
