/*
 * Lets the user restyle the app's five color tokens, either by tapping a preset set from ThemeKit
 * or by tuning one slot at a time with hue, saturation and brightness bars. The screen keeps its
 * own copy of the token array in `palette`, which it reads from Wj when it opens, plus an
 * `editing` slot index and an HSV draft for that slot. Every change replaces `palette` with a new
 * array and passes it to Wj.set right away. Preset taps and reset also write to Prefs at once.
 * Slot edits write to Prefs only when a drag ends, through ColorBar's onCommit.
 */
package xyz.ralbedex.wangji

import android.graphics.Color as AColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 设置 · 颜色。整套 / 逐个改 共用同一份 token，改动即时写到 [Wj]。
 */
@Composable
fun PaletteScreen(onClose: () -> Unit) {
    // Captured once so the preset, commit and reset handlers can hand it to Prefs.
    val ctx = LocalContext.current

    // 当前 token（用 copy 触发重组；写回 Wj 的同一组即时生效）
    var palette by remember { mutableStateOf(Wj.current()) }
    // 正在逐个改的槽（-1 = 没在改）
    var editing by remember { mutableIntStateOf(-1) }
    // HSV 草稿（编辑某槽时）
    var hue by remember { mutableFloatStateOf(0f) }
    var sat by remember { mutableFloatStateOf(0f) }
    var bri by remember { mutableFloatStateOf(0f) }

    // Splits the slot's stored ARGB color into HSV so the three bars start at its current color.
    // For example, 0xFFFF0000 gives hue 0, sat 1, bri 1. `editing` is set last, so the editor
    // opens with the draft already filled in.
    fun pick(i: Int) {
        val hsv = FloatArray(3); AColor.colorToHSV(palette[i], hsv)
        hue = hsv[0]; sat = hsv[1]; bri = hsv[2]; editing = i
    }
    fun write() {
        // Nothing is written unless a slot is open, so a bar callback can never index the array
        // with -1.
        if (editing !in 0..4) return
        // A fresh array is needed because palette is a state holding an array, and only a new
        // reference makes it read as changed. HSVToColor returns an opaque color, so any alpha the
        // slot had is dropped.
        val next = palette.copyOf()
        next[editing] = AColor.HSVToColor(floatArrayOf(hue, sat, bri))
        palette = next
        Wj.set(next)                    // 即时生效
    }
    // Runs only when a drag ends, so the many writes during a drag reach Wj but not storage.
    fun commit() { Prefs.setPalette(ctx, palette.copyOf()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.height(18.dp))
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(modifier = Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
                WjIconView(WjIcon.Back, Wj.dim, size = 20.dp)
            }
            Spacer(Modifier.weight(1f))
            Text("颜色", color = Wj.dim,
                fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            // Same width as the back button, so the title stays centered between the two weighted
            // spacers.
            Spacer(Modifier.size(40.dp))
        }

        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(26.dp))

            // ---- 整套 ----
            SectionTitle("整套")
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A preset shows as selected when its tokens match `palette` element by element. A
                // hand-edited palette that happens to equal a preset lights that preset up too.
                ThemeKit.all.forEachIndexed { i, (name, tokens) ->
                    val on = tokens.contentEquals(palette)
                    Column(
                        modifier = Modifier
                            .testTag("preset-$i")
                            .wjPress(scaleDown = 0.9f) {
                                // The preset's array is copied, so palette, Wj and Prefs share
                                // none of ThemeKit's own arrays. The editor is then closed because
                                // its HSV draft belongs to the color that was just replaced.
                                val cp = ThemeKit.all[i].second.copyOf()
                                palette = cp
                                Wj.set(cp)
                                Prefs.setPalette(ctx, cp)
                                editing = -1
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The swatch blends slots 3 and 4, and a small dot in slot 0's color marks
                        // the selected preset.
                        val cyan = tokens[3]
                        val gold = tokens[4]
                        Box(
                            modifier = Modifier.size(48.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(Color(cyan), Color(gold)))),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (on) Box(Modifier.size(12.dp).clip(CircleShape).background(Color(tokens[0])))
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(name, color = if (on) Wj.ink else Wj.dim.copy(alpha = 0.8f),
                            fontSize = 11.sp, letterSpacing = 2.sp)
                    }
                }
            }

            Spacer(Modifier.height(26.dp))

            // ---- 样子（小预览）----
            SectionTitle("样子")
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0x0EFFFFFF))
                    .padding(2.dp),
            ) {
                // The preview maps slot 0 to the card background, slots 1 and 2 to the main and
                // secondary text, and slots 3 and 4 to the two dots.
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color(palette[0])).padding(20.dp)) {
                    Text("我在这里，替你记着。", color = Color(palette[1]), fontSize = 16.sp,
                        fontWeight = FontWeight.Light, letterSpacing = 1.sp)
                    Spacer(Modifier.height(9.dp))
                    Text("明天早上七点叫你，不急。", color = Color(palette[2]), fontSize = 12.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(palette[3])))
                        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(palette[4])))
                    }
                }
            }

            Spacer(Modifier.height(26.dp))

            // ---- 逐个改 ----
            SectionTitle("逐个改")
            ThemeKit.slots.forEachIndexed { i, name ->
                val on = editing == i
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("slot-$i")
                        .wjPress(scaleDown = 0.97f) { if (on) editing = -1 else pick(i) }
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (on) Wj.cyan.copy(alpha = 0.10f) else Color(0x08FFFFFF))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        Modifier.size(26.dp)
                            .clip(CircleShape)
                            .background(Color(palette[i]))
                            .drawRing(Color(0x33FFFFFF))
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(name, color = Wj.ink, fontSize = 14.sp, fontWeight = FontWeight.Light)
                    Spacer(Modifier.weight(1f))
                    Text(hex(palette[i]), color = Wj.dim.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
            }

            // ---- 编辑器（选中哪个显示出来，否则收着）----
            if (editing in 0..4) {
                Spacer(Modifier.height(14.dp))
                Text("正在改：" + ThemeKit.slots[editing], modifier = Modifier.testTag("editing"),
                    color = Wj.cyan.copy(alpha = 0.85f), fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // The bar works in 0..1 while hue is in degrees. Dragging to 0.5 gives hue 180,
                // and a stored hue of 90 puts the thumb at 0.25.
                ColorBar("色相", hue / 360f, hueRamp(), { hue = it * 360f; write() }, ::commit)
                // The saturation and brightness bars each run from one end of their range to the
                // other at the current values of the other two channels, so the bar shows the
                // colors a drag will produce. Brightness starts at 0.02 rather than 0.
                ColorBar("浓淡", sat, listOf(Color(AColor.HSVToColor(floatArrayOf(hue, 0f, bri))),
                    Color(AColor.HSVToColor(floatArrayOf(hue, 1f, bri)))), { sat = it; write() }, ::commit)
                ColorBar("明暗", bri, listOf(Color(AColor.HSVToColor(floatArrayOf(hue, sat, 0.02f))),
                    Color(AColor.HSVToColor(floatArrayOf(hue, sat, 1f)))), { bri = it; write() }, ::commit)
            }

            Spacer(Modifier.height(26.dp))

            // ---- 回到出厂 ----
            val softDim = Wj.dim.copy(alpha = 0.75f)
            Text("回到出厂", modifier = Modifier.testTag("palette-reset")
                .wjPress(scaleDown = 0.92f) {
                    // Passes null instead of an array, then resets Wj and reads its tokens back,
                    // so the screen shows whatever Wj holds after the reset. The editor closes as
                    // well.
                    Prefs.setPalette(ctx, null)
                    Wj.reset()
                    palette = Wj.current()
                    editing = -1
                }.padding(vertical = 6.dp),
                color = softDim, fontSize = 13.sp)
            Spacer(Modifier.height(44.dp))
        }
    }
}

/** 一根可拖的色带（0..1）；拖动时 onChange，松手 onCommit。 */
@Composable
private fun ColorBar(
    label: String, value: Float, gradient: List<Color>,
    onChange: (Float) -> Unit, onCommit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = Wj.dim.copy(alpha = 0.8f), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth().height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .pointerInput(Unit) {
                    // Clamped to at least 1 so the division below can't be by zero before the box
                    // has a width. On a 300 px bar, a touch at x 150 reports 0.5, and x -20 clamps
                    // to 0.
                    val w = size.width.toFloat().coerceAtLeast(1f)
                    awaitEachGesture {
                        // The down is accepted even if another handler already consumed it, so the
                        // bar responds as soon as it is touched.
                        val d = awaitFirstDown(requireUnconsumed = false)
                        onChange((d.position.x / w).coerceIn(0f, 1f))
                        // Each event reports the first pointer's x and consumes that change, so
                        // the surrounding scroll containers don't also take the drag. The loop
                        // ends once no pointer is pressed, giving exactly one onCommit per
                        // gesture.
                        do {
                            val ev = awaitPointerEvent()
                            ev.changes.firstOrNull()?.let { onChange((it.position.x / w).coerceIn(0f, 1f)); it.consume() }
                        } while (ev.changes.any { it.pressed })
                        onCommit()
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                drawRect(Brush.horizontalGradient(gradient))
                // The thumb center sits at `value` times the width, at half the height. For
                // example, 0.25 on a 400 px bar is x 100. It is a white disc with a 2 px
                // translucent dark outline, so it shows on light and dark gradients alike.
                val x = size.width * value.coerceIn(0f, 1f)
                drawCircle(Color.White, 8.dp.toPx(), Offset(x, size.height / 2f))
                drawCircle(Color(0x70000000), 8.dp.toPx(), Offset(x, size.height / 2f),
                    style = Stroke(width = 2f))
            }
        }
    }
}

// 描一圈边（边宽 1dp）。
private fun Modifier.drawRing(color: Color): Modifier =
    this.drawBehind {
        // The stroke is 1 dp converted to pixels. The radius is half the shorter side, so the ring
        // follows the circular clip of the swatch.
        val w = 1.dp.toPx()
        drawCircle(color, radius = size.minDimension / 2f, style = Stroke(width = w))
    }

/** 色相色带的渐变（红→…→红）。 */
private fun hueRamp(): List<Color> = listOf(
    Color(0xFFFF3B30), Color(0xFFFFCC00), Color(0xFF34C759),
    Color(0xFF32ADE6), Color(0xFF5856D6), Color(0xFFFF2D55), Color(0xFFFF3B30),
)

/**
 * The alpha byte is masked off and the RGB is padded to six hex digits. For example, 0xFF1A2B3C
 * gives "#1A2B3C" and 0xFF0000FF gives "#0000FF".
 */
private fun hex(c: Int) = "#%06X".format(0xFFFFFF and c)
