/*
 * Builds two Compose screens: a scrolling page that shows lists read from Self, Memory and Brain,
 * and a detail page that shows the text of one memory. HerScreen reads its four lists when it
 * first composes, then reads them once more in a LaunchedEffect. Tapping a memory row passes that
 * row's path to onOpenMemo. MemoryDetailScreen takes a path, reads it with Memory.read, and falls
 * back to a fixed message when that returns null. Both screens share the same header: a back box
 * that calls onClose and a centred title. Lines draws the two string lists and still shows a
 * tagged message when a list is empty.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 「她」：她写给你的、她注意到的、她记着你的事和她记下的日子。
@Composable
fun HerScreen(onClose: () -> Unit, onOpenMemo: (String) -> Unit) {
    val ctx = LocalContext.current
    // 进入时同步填一次，再由 LaunchedEffect 刷新一次。
    var rules by remember { mutableStateOf(Self.items(ctx, 0)) }
    var notes by remember { mutableStateOf(Self.items(ctx, 1)) }
    var memos by remember { mutableStateOf(Memory.list(ctx)) }
    // Only the five most recent journals are requested; each element is later split into a date
    // and a line.
    var days by remember { mutableStateOf(Brain.recentJournals(ctx, 5)) }
    // Keyed on Unit, this runs once each time HerScreen enters composition, not on recomposition,
    // so lists written while the page stays open appear only after it is reopened.
    LaunchedEffect(Unit) {
        rules = Self.items(ctx, 0)
        notes = Self.items(ctx, 1)
        memos = Memory.list(ctx)
        days = Brain.recentJournals(ctx, 5)
    }

    Column(modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The 40dp box is the tap target for onClose; the icon is pinned to its start edge.
            Box(Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
                WjIconView(WjIcon.Back, Wj.dim, 20.dp)
            }
            Spacer(Modifier.weight(1f))
            Text("她", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            // This matches the 40dp back box, so the two weighted spacers centre the title in the
            // full row width.
            Spacer(Modifier.size(40.dp))
        }

        // weight(1f) gives the scrolling area all the height left under the header; without a
        // bounded height verticalScroll cannot measure.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(26.dp))
            SectionTitle("她是谁")
            Text(
                "大肥鱼。你的鲸鱼娘，就住在你手机里。她怎么想、怎么说，是她自己的事——这一页不摆给你看。",
                color = Wj.ink.copy(alpha = 0.88f), fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "下面是她在相处里自己写下的、和记着你的事，只给你看，别偷偷改她的记忆。",
                color = Wj.dim.copy(alpha = 0.70f), fontSize = 11.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(30.dp))

            SectionTitle("她写给你的")
            Lines(rules, "她还什么都不确定。多跟她聊几句，她会自己记。", "her-rules")
            Spacer(Modifier.height(30.dp))
            SectionTitle("她注意到的")
            Lines(notes, "还没攒下什么经验。", "her-notes")

            Spacer(Modifier.height(30.dp))
            SectionTitle("她记着你的事")
            Text(
                "索引每轮都跟着她进对话，细节在她自己那份文件里。",
                color = Wj.dim.copy(alpha = 0.70f), fontSize = 12.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(12.dp))
            if (memos.isEmpty()) {
                Text("还什么都没记。", color = Wj.dim.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 19.sp)
            } else {
                // Each row's test tag and click both use m.path, so paths are expected to identify
                // memos. wjPress comes before clip and background, so the whole padded row
                // responds to presses.
                memos.forEach { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .testTag("memo-${m.path}")
                            .wjPress(scaleDown = 0.98f, onClick = { onOpenMemo(m.path) })
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0x0EFFFFFF))
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the title take the width the date leaves, so long titles
                        // wrap and the date stays at the right.
                        Text(
                            m.title, color = Wj.ink.copy(alpha = 0.88f), fontSize = 13.sp,
                            fontWeight = FontWeight.Light, lineHeight = 20.sp, modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(m.date, color = Wj.dim.copy(alpha = 0.6f), fontSize = 10.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(30.dp))
            SectionTitle("她记下的日子")
            Text(
                "每天夜里她会把当天的聊天压成几行。越早的越短，但不会消失。",
                color = Wj.dim.copy(alpha = 0.80f), fontSize = 12.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(12.dp))
            if (days.isEmpty()) {
                Text("还没有。等你们聊过一天，这里就会多一页。", color = Wj.dim.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 19.sp)
            } else {
                // A blank line still gets a card, with a placeholder, so a recorded day never
                // vanishes from the list.
                days.forEach { (date, line) ->
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0x0EFFFFFF))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Text(date, color = Wj.dim.copy(alpha = 0.70f), fontSize = 11.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            line.ifBlank { "（这天什么都没记）" }, color = Wj.ink.copy(alpha = 0.85f),
                            fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 21.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Shows one memory's full text under the same header as HerScreen, using the path handed over from
 * a tapped row.
 */
@Composable
fun MemoryDetailScreen(path: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on path, the file is read again only when the path changes, not on every
    // recomposition.
    val text = remember(path) { Memory.read(ctx, path) }
    Column(modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
                WjIconView(WjIcon.Back, Wj.dim, 20.dp)
            }
            Spacer(Modifier.weight(1f))
            Text("记忆", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(40.dp))
        }
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(26.dp))
            // A null result from Memory.read shows the not-found message in place of the body.
            Text(
                text ?: "这条找不到了。", color = Wj.ink.copy(alpha = 0.88f), fontSize = 14.sp,
                fontWeight = FontWeight.Light, lineHeight = 24.sp, modifier = Modifier.testTag("memo-body"),
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Draws a list of strings as one rounded card, one line per item. The card fill 0x0EFFFFFF is
 * white at alpha 14/255, about 5%.
 */
@Composable
private fun Lines(items: List<String>, empty: String, tag: String) {
    // The empty message carries the same tag as the card and returns early, so tests find the tag
    // in both states.
    if (items.isEmpty()) {
        Text(empty, color = Wj.dim.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 19.sp,
            modifier = Modifier.testTag(tag))
        return
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(Color(0x0EFFFFFF)).padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(tag),
    ) {
        // The spacer is added only before items after the first, so three items get two 8dp gaps
        // and no leading gap.
        items.forEachIndexed { i, line ->
            if (i > 0) Spacer(Modifier.height(8.dp))
            Text("· $line", color = Wj.ink.copy(alpha = 0.86f), fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 21.sp)
        }
    }
}
