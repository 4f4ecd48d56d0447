/*
 * Renders one chat message in Compose. Messages with role "note" become a centred line of small
 * text, and every other message is split by splitContent into text, tool/reminder and SVG blocks
 * that ChatLine stacks in a column. Text blocks reveal line by line: RevealingText collects line
 * rectangles from onTextLayout, and revealPath turns them plus the shared progress Animatable into
 * a clip path. Two animations keyed on msg.seq draw an edge guide line and a passing scan line
 * over the box. SVG blocks are parsed with AndroidSVG into a Picture and scaled to fit a canvas.
 */
package xyz.ralbedex.wangji

import android.graphics.Picture
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException

// 答案里可能夹 ```svg ... ``` 围栏，拆出来单独渲染成小图，其它文字照常排。
private val SVG_FENCE = Regex(
    """```(?:svg|xml)?\s*(<svg[\s\S]*?</svg>)\s*```""",
    RegexOption.IGNORE_CASE
)

/**
 * 整行形如【查了：…】或【提醒：…】的工具/提醒行。
 */
private val TOOL_LINE = Regex("^【(?:查了|提醒)：(.+?)】$")

/**
 * Output of splitContent and byLines. Line holds a run of consecutive non-tool lines joined with
 * newlines, Svg holds markup for SvgView, and Tool holds one matched tool or reminder line.
 */
private sealed class Block {
    data class Line(val text: String) : Block()
    data class Svg(val text: String) : Block()

    /** 工具/提醒事件单独一行：kind（查了/提醒）+ 内容；渲染时淡灰缩进，
     * 别和对话正文混在一起。 */
    data class Tool(val kind: String, val text: String) : Block()
}

/**
 * 一行消息：revealed 时文字按 progress 逐行显形；
 * lineEnter 时行侧引导线从外侧滑回原位。
 */
@Composable
fun ChatLine(
    msg: Ai.Msg,
    revealed: Boolean,
    revealDone: Boolean,
    /** 是否展开思路内容。 */
    expanded: Boolean,
    /** 点击切换思路展开/折叠。 */
    onToggleThinking: () -> Unit,
    onMeasured: ((Float) -> Unit)?,
    onRevealDone: (() -> Unit)?,
    lineEnter: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // 系统提示行：居中、淡色小字，不走气泡。
    if (msg.role == "note") {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                msg.content,
                color = Wj.dim.copy(0.7f), fontSize = 11.sp, lineHeight = 17.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Notes return here, so they start no animations and never call onMeasured or
        // onRevealDone.
        return
    }
    // me puts the message on the right: right alignment, the guide line on the right edge, and
    // mirrored start/end padding.
    val me = msg.role == "user"
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // 图片按 image 解码一次记住。
    val bmp = remember(msg.image) { msg.image?.let { Img.bitmap(ctx, it, 720) } }
    // Keyed on content, so any change to the text re-splits the whole string.
    val blocks = remember(msg.content) { splitContent(msg.content) }

    // 逐字显形进度：revealDone 直接满；revealed 时从 0 播到 1，播完回调 onRevealDone。
    val progress = remember { Animatable(if (revealDone) 1f else 0f) }
    val guide = Wj.dim.copy(alpha = 0.5f)
    // The effect restarts whenever either flag changes. If it is cancelled during animateTo, the
    // cancellation ends the coroutine before onRevealDone is called.
    LaunchedEffect(revealDone, revealed) {
        when {
            revealDone -> progress.snapTo(1f)
            // While not revealed, progress is left at whatever value it already has.
            !revealed -> return@LaunchedEffect
            else -> {
                progress.snapTo(0f); progress.animateTo(1f, Motion.spec(Motion.TEXT))
                onRevealDone?.invoke()
            }
        }
    }
    // 每条新 seq 挂载时扫一道浅扫描线。
    val scan = remember { Animatable(0f) }
    // A new seq restarts the scan from 0, and the draw code shows the scan line only while the
    // value is strictly between 0 and 1.
    LaunchedEffect(msg.seq) { scan.snapTo(0f); scan.animateTo(1f, Motion.spec(Motion.SCAN)) }

    // lineEnter 时行侧引导线从外侧 28dp 处滑回原位。
    val lineIn = remember { Animatable(if (lineEnter) 1f else 0f) }
    // The value is an outward offset factor, so animating to 0 brings the line home. When
    // lineEnter is false nothing runs and the value stays at its initial 0.
    LaunchedEffect(msg.seq) { if (lineEnter) { lineIn.snapTo(1f); lineIn.animateTo(0f, Motion.spec(Motion.LINE, WjEase.snap)) } }

    // 行侧一条淡 dim 引导线；scan 进行中再画一道青色扫描线。行高量出后以 dp 回报。
    Box(modifier.fillMaxWidth().drawWithContent {
        drawContent()
        // Inset by 0.5dp so the centred 1dp stroke stays inside the box.
        val side = if (me) size.width - 0.5.dp.toPx() else 0.5.dp.toPx()
        // user 行在右侧、其余在左侧，一律向外偏移。
        val dir = if (me) 1f else -1f
        // For a non-user row with lineIn at 1, x is 0.5dp − 28dp, outside the left edge. At 0.5 it
        // sits 14dp out, and at 0 it rests at 0.5dp.
        val x = side + dir * lineIn.value * 28.dp.toPx()
        drawLine(
            guide,
            Offset(x, 0f),
            Offset(x, size.height),
            strokeWidth = 1.dp.toPx()
        )
        // The line moves right and fades as it goes. At scan 0.5 it is at half the width with
        // alpha 0.175.
        if (scan.value > 0f && scan.value < 1f) {
            val sx = size.width * scan.value
            drawLine(
                Wj.cyan.copy(alpha = (1f - scan.value) * 0.35f),
                Offset(sx, 0f), Offset(sx, size.height), strokeWidth = 1.dp.toPx(),
            )
        }
    }.onSizeChanged { sz -> if (revealed) onMeasured?.invoke(with(density) { sz.height.toDp().value }) }
        .padding(
            start = if (me) 6.dp else 14.dp,
            end = if (me) 14.dp else 6.dp,
        ), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = if (me) Alignment.End else Alignment.Start) {

        // Until revealed, the column is empty, so the box is only its padding; onSizeChanged
        // reports heights only in this state.
        if (revealed) {
            // 思路开关只给非 user 且开了 thinking 的消息；思路还空时开关呼吸闪烁。
            if (!me && msg.thinkingOn) {
                ThinkingToggle(
                    waiting = msg.thinking.isBlank(),
                    expanded = expanded,
                    onClick = onToggleThinking,
                    tag = "think-${msg.seq}",
                )
            }
            // Unlike the toggle, this check does not look at me, so it depends only on expanded
            // and non-blank thinking.
            if (expanded && !msg.thinking.isBlank()) {
                // 展开的思路：最高半屏，超出滚动。
                Text(msg.thinking, Modifier.fillMaxWidth(0.94f)
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp / 2).dp)
                    .verticalScroll(rememberScrollState()),
                    color = Wj.dim.copy(alpha = 0.82f), fontSize = 13.sp, lineHeight = 20.sp)
            }
            if (bmp != null) {
                // 有原图尺寸就按原图比例，否则按解码后的 bitmap。
                val imgRatio = if (msg.imgW > 0 && msg.imgH > 0)
                    // For example, imgW 1080 and imgH 1920 give a ratio of 0.5625. The decoded
                    // bitmap is the fallback when either stored size is not positive.
                    msg.imgW.toFloat() / msg.imgH else bmp.width.toFloat() / bmp.height
                Image(bmp, null,
                    modifier = Modifier.fillMaxWidth(0.72f).aspectRatio(imgRatio)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.FillWidth)
            }
            // Every Line block reads the same progress, so separate paragraphs reveal at the same
            // time, not one after another.
            for (b in blocks) when (b) {
                is Block.Line -> RevealingText(b.text, me) { progress.value }
                is Block.Tool -> {
                    // The kind and the text are shown as "kind · text", indented 12dp beside a
                    // faint vertical rule drawn behind the text.
                    val s = "${b.kind} · ${b.text}"
                    Text(s, Modifier.fillMaxWidth().padding(start = 12.dp)
                        .drawBehind {
                            drawLine(
                                Wj.dim.copy(alpha = 0.3f),
                                Offset(0f, 0f),
                                Offset(0f, size.height),
                                strokeWidth = 1.dp.toPx()
                            )
                        },
                        color = Wj.dim.copy(alpha = 0.65f),
                        fontSize = 13.sp, lineHeight = 19.sp,
                        fontStyle = FontStyle.Italic)
                }
                is Block.Svg -> SvgView(b.text)
            }
        }
    }
} }

/**
 * 逐行显形：按 progress 用 clipPath 裁出已显形的部分；
 * 行矩形由 [onTextLayout] 收集。
 */
@Composable
private fun RevealingText(text: String, me: Boolean, progress: () -> Float) {
    // Keyed on text, so new text starts with no rectangles and draws in full until its first
    // layout arrives.
    val lines = remember(text) { mutableStateOf<List<Rect>>(emptyList()) }
    Text(text, Modifier.fillMaxWidth().drawWithContent {
        val p = progress()
        // 进度已满或还没排版时整段画出。
        if (p >= 1f || lines.value.isEmpty()) { drawContent(); return@drawWithContent }
        // Only the part of each line covered by the path is drawn, so at progress 0 the empty path
        // hides all the text.
        clipPath(revealPath(lines.value, p)) { this@drawWithContent.drawContent() }
    },
        color = Wj.ink.copy(alpha = if (me) 1f else 0.94f),
        fontSize = 15.sp, fontWeight = FontWeight.Light,
        textAlign = if (me) TextAlign.End else TextAlign.Start, lineHeight = 23.sp,
        onTextLayout = { r ->
            lines.value = (0 until r.lineCount).map { i ->
                Rect(r.getLineLeft(i), r.getLineTop(i), r.getLineRight(i), r.getLineBottom(i))
            }
        })
}

/** 每行依次错开 step 开始，从左向右按进度展开；`weight` 让最后一行在 progress 为 1 时刚好铺满。 */
private fun revealPath(lines: List<Rect>, progress: Float): Path {
    // With 3 lines, step is min(0.035, 0.175) = 0.035 and weight is 0.93. At progress 0.5 the
    // lines show about 54%, 50% and 46% of their width. At 1 the last line reaches (1 − 0.07) /
    // 0.93 = 1. With 20 lines, step drops to 0.35/19 ≈ 0.0184, which caps the total stagger at
    // 0.35.
    val path = Path()
    if (lines.isEmpty()) return path
    val step = if (lines.size > 1) minOf(0.035f, 0.35f / (lines.size - 1)) else 0f
    val weight = 1f - (lines.size - 1) * step
    lines.forEachIndexed { i, l ->
        val t = ((progress - i * step) / weight).coerceIn(0f, 1f)
        // Lines whose start has not yet come add no rectangle.
        if (t <= 0f) return@forEachIndexed
        val width = (l.right - l.left) * t
        path.addRect(Rect(l.left, l.top, l.left + width, l.bottom))
    }
    return path
}

/**
 * Draws the thinking toggle glyph in a fixed 22×16dp canvas. It is clickable with no ripple, and
 * the test tag lets tests find it per message.
 */
@Composable
private fun ThinkingToggle(
    waiting: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
    tag: String,
) {
    // 只在 waiting 时呼吸闪烁，否则固定透明度。
    val breathe = if (waiting) {
        // The infinite transition exists only while waiting. Once thinking text arrives, the alpha
        // settles at 0.75.
        val inf = rememberInfiniteTransition(label = "think")
        inf.animateFloat(0.35f, 1f, infiniteRepeatable(
            tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "breath").value
    } else 0.75f
    // 点击不带波纹。
    val intera = remember { MutableInteractionSource() }
    Canvas(Modifier.size(22.dp, 16.dp).testTag(tag).clickable(
        interactionSource = intera, indication = null, onClick = onClick,
    )) {
        val c = Wj.ink.copy(alpha = breathe)
        val stroke = 1.dp.toPx()
        // The glyphs start at the horizontal centre and extend at most 8dp right: with a width of
        // 22dp, mx is 11dp and the furthest point is 19dp.
        val mx = size.width * 0.5f
        // 顶上一道短横线。
        drawLine(c, Offset(mx, 0f), Offset(mx + 6.dp.toPx(), 0f), strokeWidth = stroke)
        if (expanded) {
            // 展开时画一个 ›。
            drawLine(c, Offset(mx + 2.dp.toPx(), 5.dp.toPx()),
                Offset(mx + 6.dp.toPx(), 8.dp.toPx()), strokeWidth = stroke)
            drawLine(c, Offset(mx + 6.dp.toPx(), 8.dp.toPx()),
                Offset(mx + 2.dp.toPx(), 11.dp.toPx()), strokeWidth = stroke)
        } else {
            // 折叠时画一个 ∨。
            drawLine(c, Offset(mx + 2.dp.toPx(), 6.dp.toPx()),
                Offset(mx + 5.dp.toPx(), 9.dp.toPx()), strokeWidth = stroke)
            drawLine(c, Offset(mx + 5.dp.toPx(), 9.dp.toPx()),
                Offset(mx + 8.dp.toPx(), 6.dp.toPx()), strokeWidth = stroke)
        }
    }
}

/**
 * idx marks the end of the last fence, and text between fences goes through byLines. For example,
 * "a```svg<svg></svg>```b" yields Line(a), Svg, Line(b).
 */
private fun splitContent(s: String): List<Block> {
    val out = ArrayList<Block>()
    var idx = 0
    for (m in SVG_FENCE.findAll(s)) {
        out.addAll(byLines(s.substring(idx, m.range.first)))
        out.add(Block.Svg(m.groupValues[1]))
        idx = m.range.last + 1
    }
    // Only when no fence matched at all: the whole string, leading whitespace included, becomes a
    // single Svg block.
    if (idx == 0 && s.trimStart().startsWith("<svg")) return listOf(Block.Svg(s))   // 没有围栏的裸 svg：整段当图
    out.addAll(byLines(s.substring(idx)))
    return out
}

/**
 * 把正文按行扫：【查了：……】这类行单独成 [Block.Tool]，其余累进 [Block.Line]。
 */
private fun byLines(s: String): List<Block> {
    // Blank input yields no blocks at all.
    if (s.isBlank()) return emptyList()
    val out = ArrayList<Block>()
    val acc = StringBuilder()
    fun flush() {
        // trimEnd drops the newlines added by append. Blank runs, such as blank lines between two
        // tool lines, produce no block.
        val t = acc.toString().trimEnd('\n')
        if (t.isNotBlank()) out.add(Block.Line(t))
        acc.setLength(0)
    }
    for (line in s.lines()) {
        // Matching uses the trimmed line, so indented tool lines still count. "【查了：天气】" becomes
        // kind 查了 and text 天气, splitting at the first '：'.
        if (TOOL_LINE.matches(line.trim())) {
            flush()
            val p = line.trim()
            out.add(Block.Tool(p.substringAfter('【').substringBefore('：'),
                p.substringAfter('：').removeSuffix("】")))
        } else acc.append(line).append('\n')
    }
    flush()
    return out
}

/**
 * Picture sizes are forced to be at least 1. A width of 0.5, for example, truncates to 0 and is
 * raised to 1.
 */
@Throws(SVGParseException::class)
private fun toPicture(code: String): Picture {
    val svg = SVG.getFromString(code)
    // 宽高缺省时按 300 兜底。
    if (svg.documentWidth <= 0f) svg.documentWidth = 300f
    if (svg.documentHeight <= 0f) svg.documentHeight = 300f
    return svg.renderToPicture(
        svg.documentWidth.toInt().coerceAtLeast(1),
        svg.documentHeight.toInt().coerceAtLeast(1),
    )
}

/**
 * 把 svg 代码渲染成一张等比缩放的小图；解析不出来就显示一行提示。
 */
@Composable
private fun SvgView(code: String) {
    // Cached per code. runCatching catches any throwable, not only parse errors, and the truncated
    // retry runs only after the first attempt fails.
    val pic = remember(code) {
        runCatching { toPicture(code) }.getOrNull() ?: runCatching {
            // 没闭合时截到最后一个 '>'，补上 </svg> 再试。
            val lastClose = code.lastIndexOf('>')
            if (lastClose < 0) null
            else toPicture(code.substring(0, lastClose + 1) + "\n</svg>")
        }.getOrNull()
    }
    // A failed parse or an empty picture shows a one-line text instead of a canvas.
    if (pic == null || pic.width <= 0 || pic.height <= 0) {
        Text("这张没画出来。", color = Wj.dim, fontSize = 13.sp)
        return
    }
    // The ratio makes the canvas height follow the picture. A 300×150 picture in a 220dp-wide
    // canvas gets 110dp of height.
    val ratio = pic.width.toFloat() / pic.height.toFloat()
    // 最宽 220.dp，方图别撑满屏。
    Canvas(Modifier.widthIn(max = 220.dp).fillMaxWidth().aspectRatio(ratio)
        .clip(RoundedCornerShape(14.dp))) {
        // 等比缩放到画布内。
        val scale = minOf(size.width / pic.width, size.height / pic.height)
        // save and restore keep the scale from affecting later drawing on the same canvas. The
        // picture's own units map to canvas pixels through the single uniform scale.
        drawIntoCanvas { c -> c.nativeCanvas.apply {
            save(); scale(scale, scale)
            drawPicture(pic); restore()
        }}
    }
}
