/*
 * Renders a full-screen form where the user types a task and picks when to be reminded: a day,
 * hour and minute wheel trio, a reminder-window wheel and a repeat wheel. Every pick is held as
 * remembered state that stores an index into a label list, and the indices are turned into real
 * values only in the preview line and on save. Tapping the primary pill with non-blank text turns
 * the picks into a start time through TimeFmt.windowAt and moves that start forward if it has
 * already passed. It then hands a Plan to Scheduler.schedule and calls onSaved. The close button
 * only calls onClose, so nothing is scheduled from it.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ComposerScreen(onClose: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    var text by remember { mutableStateOf("") }
    // The Triple is computed once while this screen stays in composition, so the initial day, hour
    // and minute do not drift as the clock moves on.
    val defaults = remember { TimeFmt.defaultSelection() }
    var dayIndex by remember { mutableStateOf(defaults.first) }
    var hourIndex by remember { mutableStateOf(defaults.second) }
    var minuteIndex by remember { mutableStateOf(defaults.third) }
    // windowIndex indexes both windowMinutes and windowLabels, so both lists must have the same
    // length and order.
    var windowIndex by remember { mutableStateOf(TimeFmt.DEFAULT_WINDOW_INDEX) }
    // repeatIndex indexes repeatLabels in the picker and repeatValues on save, so those two lists
    // must also line up one to one.
    var repeatIndex by remember { mutableStateOf(0) }
    // These 14 labels mean day offsets 0 to 13 are reachable. For hours and minutes the index
    // equals the value, so the indices are passed on directly as hour and minute.
    val dayLabels = remember { (0..13).map { TimeFmt.dayLabel(it) } }
    val hourLabels = remember { (0..23).map { "%02d".format(it) } }
    val minuteLabels = remember { (0..59).map { "%02d".format(it) } }
    // These are read on every recomposition rather than remembered, so they are not cached here.
    val windows = TimeFmt.windowMinutes
    val windowLabels = TimeFmt.windowLabels
    val repeatLabels = TimeFmt.repeatLabels
    // The preview is recomputed on every recomposition, which happens whenever any picker index
    // changes, so it always reflects the current wheels.
    val preview = TimeFmt.previewLabel(
        dayOffset = dayIndex,
        hour = hourIndex,
        minute = minuteIndex,
        windowMinutes = windows[windowIndex],
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        // 顶栏
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .wjPress(onClick = onClose),
                contentAlignment = Alignment.CenterStart,
            ) {
                WjIconView(WjIcon.Close, Wj.dim, size = 20.dp)
            }
            // Two equal weighted spacers with a 40dp spacer on the right mirror the 40dp close
            // box, which keeps the title centred.
            Spacer(Modifier.weight(1f))
            Text("记一件", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(40.dp))
        }

        Spacer(Modifier.height(30.dp))

        // 内容输入区
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            textStyle = TextStyle(
                color = Wj.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 34.sp,
            ),
            cursorBrush = SolidColor(Wj.cyan),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // Text made only of spaces hides this placeholder, yet the save handler still
                    // treats that text as blank.
                    if (text.isEmpty()) {
                        Text(
                            "要做什么？",
                            color = Wj.dim.copy(alpha = 0.45f),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Light,
                        )
                    }
                    // inner is drawn after the placeholder, so the cursor and the typed text sit
                    // on top of it.
                    inner()
                }
            },
        )

        // 时间轮
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WheelPicker(
                items = dayLabels,
                selected = dayIndex,
                onSelected = { dayIndex = it },
                width = 122.dp,
            )
            Spacer(Modifier.width(8.dp))
            WheelPicker(
                items = hourLabels,
                selected = hourIndex,
                onSelected = { hourIndex = it },
                width = 46.dp,
            )
            Text(":", color = Wj.dim, fontSize = 20.sp)
            WheelPicker(
                items = minuteLabels,
                selected = minuteIndex,
                onSelected = { minuteIndex = it },
                width = 46.dp,
            )
        }

        // 提醒窗口
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "提醒窗口",
                color = Wj.dim.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(10.dp))
            WheelPicker(
                items = windowLabels,
                selected = windowIndex,
                onSelected = { windowIndex = it },
                width = 104.dp,
                itemHeight = 36.dp,
            )
        }

        // 重复
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "重复",
                color = Wj.dim.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(10.dp))
            WheelPicker(
                items = repeatLabels,
                selected = repeatIndex,
                onSelected = { repeatIndex = it },
                width = 104.dp,
                itemHeight = 36.dp,
            )
        }

        Spacer(Modifier.height(4.dp))
        Text(
            preview,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("composer-preview"),
            color = Wj.dim.copy(alpha = 0.62f),
            fontSize = 11.sp,
            lineHeight = 17.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(22.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The label reflects blankness, and the click handler checks it again, so a tap with
            // blank text does nothing and saves nothing.
            WjPill(
                text = if (text.isBlank()) "写点什么" else "交给她",
                primary = true,
            ) {
                if (text.isNotBlank()) {
                    val windowMin = windows[windowIndex]
                    // The end time from the pair is ignored because the end is rebuilt below from
                    // the possibly shifted start, which keeps the chosen window length.
                    val (startMs, _) = TimeFmt.windowAt(dayIndex, hourIndex, minuteIndex, windowMin)
                    val now = System.currentTimeMillis()
                    var actual = startMs
                    // 起点已过时，改为一分钟后开始
                    if (actual <= now) {
                        // For example, with a start of 09:00 and a current time of 09:05, the
                        // window starts at 09:06. A start exactly equal to now is shifted as well.
                        actual = now + 60_000L
                    }
                    // windowMin is in minutes and multiplying by 60_000L makes the offset a Long
                    // in milliseconds. With a 30-minute window and a start of 09:06, windowEnd is
                    // 1,800,000 ms later, at 09:36.
                    Scheduler.schedule(
                        ctx,
                        Plan(
                            text = text.trim(),
                            windowStart = actual,
                            windowEnd = actual + windowMin * 60_000L,
                            repeat = TimeFmt.repeatValues[repeatIndex],
                        ),
                    )
                    // This runs only after schedule returns, so if scheduling throws, the screen
                    // is not reported as saved.
                    onSaved()
                }
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}
