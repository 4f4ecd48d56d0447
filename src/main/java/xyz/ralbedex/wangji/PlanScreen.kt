/*
 * A Compose screen that shows one stored plan and lets the user mark it done or move it to a new
 * time. It reads the plan once by id, then seeds the day, hour, minute, window and repeat wheel
 * indices from it as local state keyed on planId. Changing a wheel only changes those indices and
 * the preview line under them; nothing is saved until a bottom button is pressed. Both buttons
 * save through Scheduler, add a tool line to ChatStore, and call onChanged before onClose.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ========== 计划详情 ==========

@Composable
fun PlanScreen(planId: String, onClose: () -> Unit, onChanged: () -> Unit) {
    val context = LocalContext.current
    // Keyed on planId, so the store is read once per id rather than on each recomposition; the
    // text shown is this snapshot and does not refresh while the screen stays open.
    val plan = remember(planId) { Store.get(context, planId) }
    // 计划不存在时直接关闭
    if (plan == null) { LaunchedEffect(planId) { onClose() }; return }
    val windows = TimeFmt.windowMinutes
    val windowLabels = TimeFmt.windowLabels
    // The day wheel offers indices 0 through 13, each labelled by TimeFmt.dayLabel; the chosen
    // index goes unchanged to previewLabel and windowAt.
    val dayLabels = remember { (0..13).map(TimeFmt::dayLabel) }
    // "%02d" zero-pads, so hour 7 shows "07" and minute 5 shows "05"; in both lists the index
    // equals the value it shows.
    val hourLabels = remember { (0..23).map { "%02d".format(it) } }
    val minuteLabels = remember { (0..59).map { "%02d".format(it) } }
    // selectionOf turns the plan's windowStart into the (day, hour, minute) index triple the three
    // wheels use, so they open on the plan's current time.
    val initialTime = remember(planId) { TimeFmt.selectionOf(plan.windowStart) }
    // Each index is remembered with planId as key, so opening another plan resets the wheels
    // instead of keeping the last selection.
    var dayIndex by remember(planId) { mutableStateOf(initialTime.first) }
    var hourIndex by remember(planId) { mutableStateOf(initialTime.second) }
    var minuteIndex by remember(planId) { mutableStateOf(initialTime.third) }
    // windowIndex indexes windowLabels for display and windowMinutes for the length used in the
    // preview and on save, so those two lists must match in order and size.
    var windowIndex by remember(planId) { mutableStateOf(TimeFmt.windowIndexOf(plan)) }
    // repeatIndex indexes repeatLabels here and repeatValues on save, so those two lists must also
    // line up.
    var repeatIndex by remember(planId) { mutableStateOf(TimeFmt.repeatIndexOf(plan.repeat)) }
    val repeatLabels = TimeFmt.repeatLabels
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
                WjIconView(WjIcon.Back, Wj.dim, 20.dp)
            }
            Spacer(Modifier.weight(1f))
            Text("一件事", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            // This empty 40dp box mirrors the 40dp back button, so the two weighted spacers keep
            // the title centred.
            Spacer(Modifier.size(40.dp))
        }
        // weight(1f) gives the scrolling column only the leftover height, so the button row below
        // stays pinned at the bottom however long the text is.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(34.dp))
            Text(plan.text, color = Wj.ink, fontSize = 24.sp, fontWeight = FontWeight.Light, lineHeight = 36.sp)
            Spacer(Modifier.height(12.dp))
            // This line describes the saved window and repeat, not the wheels; the wheel choice
            // shows only in the preview further down.
            Text(
                "${TimeFmt.windowLabel(plan)} ${TimeFmt.repeatSuffix(plan)}",
                color = Wj.dim.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 19.sp
            )
            Spacer(Modifier.height(38.dp))
            Text("换个时间", color = Wj.ink.copy(alpha = 0.9f), fontSize = 14.sp, fontWeight = FontWeight.Light, letterSpacing = 2.sp)
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                WheelPicker(dayLabels, dayIndex, { dayIndex = it }, width = 122.dp)
                Spacer(Modifier.width(8.dp))
                WheelPicker(hourLabels, hourIndex, { hourIndex = it }, width = 46.dp)
                Text(":", color = Wj.dim, fontSize = 20.sp)
                WheelPicker(minuteLabels, minuteIndex, { minuteIndex = it }, width = 46.dp)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("提醒窗口", color = Wj.dim.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                WheelPicker(
                    windowLabels,
                    windowIndex,
                    { windowIndex = it },
                    width = 104.dp,
                    itemHeight = 36.dp
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("重复", color = Wj.dim.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                WheelPicker(
                    repeatLabels,
                    repeatIndex,
                    { repeatIndex = it },
                    width = 104.dp,
                    itemHeight = 36.dp
                )
            }
            Spacer(Modifier.height(4.dp))
            // The preview reads the current indices, so it updates on each wheel change; the
            // window length is passed in minutes from windowMinutes.
            Text(
                TimeFmt.previewLabel(dayIndex, hourIndex, minuteIndex, windows[windowIndex]),
                Modifier.fillMaxWidth(),
                color = Wj.dim.copy(alpha = 0.62f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(40.dp))
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 26.dp), horizontalArrangement = Arrangement.Center) {
            // Scheduler.complete returns the next plan or null; null gives only "text｜已完成",
            // otherwise the line adds the next windowStart formatted by mdhm.
            WjPill("做完了", primary = true, modifier = Modifier.testTag("plan-done"), onClick = {
                val next = Scheduler.complete(context, plan)
                ChatStore.appendTool(
                    context,
                    if (next == null) Actions.toolLine("${plan.text}｜已完成") else Actions.toolLine("${plan.text}｜已完成，下次 ${TimeFmt.mdhm(next.windowStart)}")
                )
                onChanged()
                onClose()
            })
            // For the reschedule, a chosen time five minutes in the past becomes now + 60,000 ms,
            // and with a 30-minute window the end is that start + 1,800,000 ms; repeat is taken
            // from repeatValues at repeatIndex.
            Spacer(Modifier.width(12.dp))
            // Only the start from windowAt is used. The end is rebuilt from the possibly pushed
            // start so the chosen window length is kept; a 30-minute window gives start +
            // 1,800,000 ms. nudges restart at 0 for the new window.
            WjPill("改时间", modifier = Modifier.testTag("plan-reschedule"), onClick = {
                var start = TimeFmt.windowAt(dayIndex, hourIndex, minuteIndex, windows[windowIndex]).first
                val now = System.currentTimeMillis()
                // 已过去的时间推到一分钟后
                if (start <= now) start = now + 60_000
                Scheduler.schedule(
                    context,
                    plan.copy(
                        windowStart = start,
                        windowEnd = start + windows[windowIndex] * 60_000L,
                        nudges = 0,
                        repeat = TimeFmt.repeatValues[repeatIndex]
                    )
                )
                ChatStore.appendTool(
                    context, Actions.toolLine("${plan.text}｜改到 ${TimeFmt.mdhm(start)}")
                )
                onChanged()
                onClose()
            })
        }
    }
}
