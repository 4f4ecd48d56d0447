/*
 * Shows a full-screen list of chats under a header with a back button, a centred label and a plus
 * button for a new chat. Each row shows the chat's title, a one-line summary from snippet and a
 * time label from chatTime. Every tap, long press and header button goes out through a callback,
 * with the chat's id for row actions, so the screen keeps no state of its own. An empty list shows
 * a short prompt in place of the list.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 对话列表：每条显示标题、最后一句话的摘要和时间，点开进入对话。
 */

@Composable
fun ChatListScreen(
    chats: List<Chat>,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
                WjIconView(WjIcon.Back, Wj.dim, 20.dp)
            }
            Spacer(Modifier.weight(1f))
            Text("对话", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            Box(Modifier.size(40.dp).testTag("chatlist-new").wjPress(onClick = onNew), contentAlignment = Alignment.CenterEnd) {
                WjIconView(WjIcon.Plus, Wj.dim, 18.dp)
            }
        }
        Spacer(Modifier.height(18.dp))

        // The weight(1f) column takes all height left below the header, so the empty-state text
        // sits vertically centred in the remaining space.
        if (chats.isEmpty()) {
            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                Text("还没有别的话。", color = Wj.ink.copy(alpha = 0.85f), fontSize = 22.sp,
                    fontWeight = FontWeight.Light, lineHeight = 34.sp)
                Spacer(Modifier.height(12.dp))
                Text("点右上角的加号，开一段新的。", color = Wj.dim, fontSize = 13.sp)
            }
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(top = 4.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying rows by id keeps each row's state tied to its chat when the list changes;
                // tapping a card calls onOpen and long-pressing calls onDelete with the id, with
                // no confirmation on this screen.
                items(chats, key = { it.id }) { c ->
                    GlassCard(Modifier.fillMaxWidth(), onClick = { onOpen(c.id) }, onLongClick = { onDelete(c.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(c.title, color = Wj.ink, fontSize = 15.sp,
                                    fontWeight = FontWeight.Light, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(7.dp))
                                Text(snippet(c), color = Wj.dim.copy(alpha = 0.75f), fontSize = 12.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Spacer(Modifier.size(12.dp))
                            Text(chatTime(c.updatedAt), color = Wj.dim.copy(alpha = 0.6f), fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/** 最后一条用户或助手消息的摘要：去掉 ```svg 代码块，以及以「【查了：」「【提醒：」开头的行。 */
fun snippet(c: Chat): String {
    // Only user and assistant messages count, so messages with any other role are skipped; a chat
    // without one gets the no-conversation placeholder.
    val m = c.msgs.lastOrNull { it.role == "user" || it.role == "assistant" } ?: return "还没有说话"
    // If cleanup leaves nothing but whitespace, ifBlank falls back to the picture label when the
    // message has an image, otherwise to an ellipsis.
    return buildString {
        var t = m.content
        // Only the first svg block is handled: open + 6 starts the search just past the
        // seven-character opening fence, and close + 3 takes in the closing fence, so "hi
        // ```svg<x/>``` ok" becomes "hi  ok"; an unclosed block cuts everything from the fence
        // onward.
        val open = t.indexOf("```svg")
        if (open >= 0) {
            val close = t.indexOf("```", open + 6)
            t = if (close >= 0) t.removeRange(open, close + 3) else t.substring(0, open)
        }
        // Lines are trimmed before the prefix test, so indented marker lines are dropped too, and
        // the remaining lines join with spaces into one line.
        t.lines().filterNot { it.trim().startsWith("【查了：") || it.trim().startsWith("【提醒：") }
            .joinToString(" ").replace('\n', ' ').trim().let { append(it) }
    }.ifBlank { if (m.image != null) "一张图" else "……" }
}

/**
 * Same calendar day gives hours and minutes, the previous day gives the yesterday label, and
 * anything older gives month and day with no year, all in the default time zone.
 */
private fun chatTime(t: Long): String {
    val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = t }
    if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
        return SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(t))
    // Subtracting from DAY_OF_YEAR rolls back across the year boundary, so on January 1 this is
    // December 31 of the prior year, which is why the year is compared too.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
        return "昨天"
    return SimpleDateFormat("M月d日", Locale.CHINA).format(Date(t))
}
