package xyz.ralbedex.wangji

import kotlinx.serialization.Serializable

//-- 可序列化的会话
@Serializable
data class Chat(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val msgs: List<Ai.Msg> = emptyList(),            // 可选：缺省为空列表
)
