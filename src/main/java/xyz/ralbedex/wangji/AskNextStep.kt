package xyz.ralbedex.wangji

import android.content.Context

// 用当前对话向 Ai 取下一步回复，其余参数用默认值
internal suspend fun askNextStep(
    ctx: Context,
    convo: List<Ai.Msg>,
    chatId: String
): Ai.Reply = Ai.chat(ctx, convo, chatId = chatId)
