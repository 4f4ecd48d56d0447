/*
 * Renders a bottom drawer that lists reminders in two groups: upcoming plans, which can be tapped
 * to hand their Plan to onOpen, and past plans, which are display only. RemindersSheet drives the
 * fade and slide animation from visible, covers the screen with a dark scrim whose tap calls
 * onClose, and fills 84% of the height with a gradient panel. When both lists are empty, a message
 * takes the place of the list. Otherwise a lazy list puts a GroupHead before each non-empty group
 * and one ReminderRow per plan. ReminderRow uses whether a tap callback was given to pick the text
 * emphasis, the accent colour and the subtitle.
 */
package xyz.ralbedex.wangji

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 「所有提醒」抽屉：从底部滑入，点遮罩关闭；
 * 分组展示还没到的提醒（可点开）与已经结束的提醒。
 */
@Composable
fun RemindersSheet(
    visible: Boolean,
    upcoming: List<Plan>,
    past: List<Plan>,
    onClose: () -> Unit,
    onOpen: (Plan) -> Unit,
) {
    // The { it } lambdas pass the sheet's full height as the offset, so it enters from just below
    // its bottom edge and leaves to the same place. Opening uses a spring with damping below 1, so
    // it can overshoot a little, while closing takes a fixed 220 ms.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(200)) +
            slideInVertically(spring(dampingRatio = 0.84f, stiffness = 320f)) { it },
        exit = fadeOut(tween(160)) + slideOutVertically(tween(220)) { it },
    ) {
        // The interaction source is remembered and indication is null, so tapping anywhere on the
        // scrim closes the sheet without a ripple.
        val scrimSource = remember { MutableInteractionSource() }
        Box(Modifier
            .fillMaxSize()
            .testTag("reminders-sheet")
            .background(Color.Black.copy(alpha = 0.42f))
            .clickable(interactionSource = scrimSource, indication = null, onClick = onClose),
            contentAlignment = Alignment.BottomCenter) {
            // The panel's empty clickable uses the same no-ripple setup and consumes taps inside
            // the sheet; without it, any tap on the panel would also reach the scrim and call
            // onClose.
            val sheetSource = remember { MutableInteractionSource() }
            Column(Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.84f)
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Brush.verticalGradient(
                    listOf(
                        lerp(Wj.bg, Wj.ink, 0.05f),
                        lerp(Wj.bg, Color.Black, 0.35f),
                    )))
                .clickable(interactionSource = sheetSource, indication = null, onClick = {}) // 吞底向点击
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)) {
                Spacer(Modifier.height(10.dp))
                // This small bar is only drawn; no drag gesture is attached to it.
                Box(Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(36.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Wj.dim.copy(alpha = 0.28f)))
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("所有提醒", color = Wj.ink, fontSize = 15.sp,
                        fontWeight = FontWeight.Light, letterSpacing = 4.sp)
                    Spacer(Modifier.weight(1f))
                    // The counts are the raw list sizes; for example, 3 upcoming and 0 past shows
                    // "3 件等着 · 0 件过去".
                    Text("${upcoming.size} 件等着 · ${past.size} 件过去",
                        color = Wj.dim.copy(alpha = 0.66f), fontSize = 11.sp)
                }
                // Both branches take weight(1f), so the message or the list fills the height left
                // below the header.
                if (upcoming.isEmpty() && past.isEmpty()) {
                    Column(Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.Center) {
                        Text("还什么都没有。\n告诉我你要做什么，我会替你记着。",
                            color = Wj.dim.copy(alpha = 0.72f), fontSize = 14.sp, lineHeight = 24.sp)
                    }
                } else {
                    LazyColumn(Modifier.weight(1f),
                        contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp)) {
                        if (upcoming.isNotEmpty()) {
                            item(key = "head-upcoming") { GroupHead("还没到的") }
                            // Prefixing keys with u- and d- keeps one id that appears in both
                            // lists from colliding, because LazyColumn rejects duplicate keys. A
                            // repeated id within one list would still clash.
                            items(upcoming, key = { "u-${it.id}" }) { p ->
                                ReminderRow(p, tap = { onOpen(p) })
                            }
                        }
                        if (past.isNotEmpty()) {
                            item(key = "head-past") { GroupHead("做完的") }
                            items(past, key = { "d-${it.id}" }) { p ->
                                ReminderRow(p)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GroupHead(text: String) {
    Text(text, Modifier.padding(top = 22.dp, bottom = 8.dp),
        color = Wj.dim.copy(alpha = 0.58f), fontSize = 11.sp, letterSpacing = 3.sp)
}

@Composable
private fun ReminderRow(plan: Plan, tap: (() -> Unit)? = null) {
    // Any status other than "done" is labelled as deleted in the past row.
    val done = plan.status == "done"
    Row(Modifier
        .fillMaxWidth()
        .testTag("sheet-${plan.id}")
        .then(if (tap != null) Modifier.wjPress(0.985f) { tap() } else Modifier)
        .padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier
            .size(1.dp, 26.dp)
            .background(if (tap != null) Wj.cyan.copy(alpha = 0.42f) else Wj.dim.copy(alpha = 0.16f)))
        Spacer(Modifier.size(14.dp))
        Column(Modifier.weight(1f)) {
            Text(plan.text, color = Wj.ink.copy(alpha = if (tap != null) 0.94f else 0.6f),
                fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 22.sp)
            Spacer(Modifier.height(5.dp))
            // For upcoming rows, repeatSuffix may be empty, which leaves a trailing space that
            // trim() removes. Past rows show closedAt when it is positive and otherwise fall back
            // to createdAt, so closedAt = 0 shows the creation time.
            val sub = if (tap != null) {
                "${TimeFmt.mdhm(plan.windowStart)} ${TimeFmt.repeatSuffix(plan)}"
            } else {
                "${if (done) "做完了" else "删掉了"} · ${TimeFmt.mdhm(
                    if (plan.closedAt > 0) plan.closedAt else plan.createdAt)}"
            }
            Text(sub.trim(), color = Wj.dim.copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}
