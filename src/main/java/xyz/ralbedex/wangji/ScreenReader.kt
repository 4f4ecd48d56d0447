package xyz.ralbedex.wangji

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 屏幕感知 —— 把当前窗口读成一份"可操作节点清单"（UiScreen）。
 *
 * 数据源走 Shizuku：`uiautomator dump /data/local/tmp/wj_window.xml && cat`，
 * 拿到无障碍树 XML 后解析成一组有文字/可点/可编辑/可滚的节点，并给每个节点
 * 算出中心点。对外给出的不是整棵 XML，而是这份 N1..Nn 清单，每项带中心坐标。
 *
 * 设计要点：
 *  - 数据路径：Shizuku 执行 uiautomator dump
 *  - 只列有文字/可点/可编辑/可滚的节点，去重、限量、按行排
 *  - 坐标即中心点（cx,cy）
 *  - 配套 screencap：截图补上节点树里看不见的内容
 */
object ScreenReader {

    private const val TMP = "/data/local/tmp/wj_window.xml"
    private const val SELF = "xyz.ralbedex.wangji"
    /** 一屏最多列多少节点，超出的按"可点/可编辑/可滚优先、行序"裁掉。 */
    private const val CAP = 40

    /** 解析出的原始节点的中间结构。 */
    private data class Raw(
        val text: String, val desc: String, val cls: String,
        val clickable: Boolean, val editable: Boolean, val scrollable: Boolean,
        val cx: Int, val cy: Int,
        val key: String,   // 去重键：text|desc|bounds
    )

    /**
     * 读当前窗口。返回 UiScreen；dump 失败 / 输出里没有节点树 / 取不到分辨率
     * 就返回 null。
     */
    suspend fun read(): UiScreen? {
        val size = try { ShizukuGate.exec("wm size") } catch (_: Throwable) { return null }
        /**
         * When the output holds several WxH pairs, the last one wins, so a later size line
         * overrides an earlier one.
         */
        val szM = Regex("""(\d+)\s*x\s*(\d+)""").findAll(size).lastOrNull() ?: return null
        val sw = szM.groupValues[1].toIntOrNull() ?: return null
        val sh = szM.groupValues[2].toIntOrNull() ?: return null
        val xml = try {
            // The dump's own status text is discarded so stdout carries only the file; cat runs
            // only if the dump succeeded.
            ShizukuGate.exec("uiautomator dump $TMP >/dev/null 2>&1 && cat $TMP")
        } catch (_: Throwable) { return null }
        if (!xml.contains("<hierarchy")) return null
        return parse(xml, sw, sh)
    }

    /**
     * 唤醒守卫 —— 问设备是不是亮着。判据：mWakefulness=Awake。
     * 拿不准当亮（探测失败时返回 true）。
     */
    suspend fun awake(): Boolean = try {
        ShizukuGate.exec("dumpsys power | grep -E 'mWakefulness=|Display Power'")
            .contains("mWakefulness=Awake")
    } catch (_: Throwable) { true }

    /**
     * 截屏 —— 抓一张屏幕快照，补上 uiautomator dump 看不见的
     * 画布/视频/自绘图标等内容。
     *
     * 抓完压一道：宽 >720 就缩到 720 宽，再转 JPEG q70。
     *
     * 用 Shizuku `screencap -p` 拿 PNG 字节，在内存里压缩。失败返回 null。
     */
    suspend fun shot(): ByteArray? {
        return try {
            val raw = ShizukuGate.execBytes("screencap -p")
            shrink(raw)
        } catch (_: Throwable) { null }
    }

    /** PNG → 缩宽 ≤720 → JPEG q70。解码失败退回原字节。 */
    private fun shrink(raw: ByteArray): ByteArray {
        // On a decode failure the PNG bytes go back unchanged, so the result is not always JPEG.
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return raw
        val scaled = if (src.width > 720) {
            // For example, 1080×2400 scales to 720×1600. Height is at least 1 so a very wide image
            // still scales.
            val h = (src.height * (720f / src.width)).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, 720, h, true)
        } else src
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
        return out.toByteArray()
    }

    fun parse(xml: String, w: Int, h: Int): UiScreen {
        val raws = ArrayList<Raw>()
        var pkg = ""
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(StringReader(xml))
            var ev = parser.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG && parser.name == "node") {
                    val p = attr(parser, "package")
                    // The first non-blank package seen names the screen.
                    if (pkg.isBlank() && p.isNotBlank()) pkg = p
                    val text = attr(parser, "text").trim()
                    val desc = attr(parser, "content-desc").trim()
                    val cls = attr(parser, "class")
                    val clickable = attr(parser, "clickable") == "true"
                    val scrollable = attr(parser, "scrollable") == "true"
                    // Editable is inferred from the class name, case-insensitively.
                    val editable = cls.contains("EditText", true)
                    val enabled = attr(parser, "enabled") != "false"
                    val visible = attr(parser, "visible-to-user") != "false"
                    // 只留有用的节点：本应用自己的排除，灰掉/不可见排除，
                    // 没文字也不可交互的排除。有字的一律留。
                    val interesting = text.isNotBlank() || desc.isNotBlank() ||
                        clickable || scrollable || editable
                    val isSelf = p == SELF
                    if (!isSelf && enabled && visible && interesting) {
                        val b = boundsOf(attr(parser, "bounds"))
                        // Zero- or negative-area bounds are skipped, so every centre lies inside a
                        // real rectangle.
                        if (b != null && b[2] > b[0] && b[3] > b[1]) {
                            // For example, [0,100][200,300] gives the centre (100,200).
                            val cx = (b[0] + b[2]) / 2
                            val cy = (b[1] + b[3]) / 2
                            raws += Raw(text, desc, cls, clickable, editable, scrollable, cx, cy,
                                "$text|$desc|${b.joinToString(",")}")
                        }
                    }
                }
                ev = parser.next()
            }
        } catch (_: Throwable) { /* 解析容错，拿到多少算多少 */ }

        // 去重 → 优先级排序（可点/可编辑/可滚先）→ 限量 → 按屏幕行序
        val unique = raws.distinctBy { it.key }
        // Interactive nodes are kept first when trimming to CAP, then the survivors are re-sorted
        // into screen reading order. With 50 nodes of which 30 are interactive, all 30 stay plus
        // the 10 topmost text-only nodes.
        val picked = unique
            .sortedWith(compareByDescending<Raw> { it.clickable || it.editable || it.scrollable }
                .thenBy { it.cy }.thenBy { it.cx })
            .take(CAP)
            .sortedWith(compareBy({ it.cy }, { it.cx }))
            .mapIndexed { i, r ->
                UiNode(i + 1, r.text, r.desc, r.cls, r.clickable, r.editable, r.scrollable, r.cx, r.cy)
            }

        // The count is taken after dedupe and before the cap, so format can tell when nodes were
        // dropped.
        return UiScreen(pkg.ifBlank { "未知" }, w, h, picked, unique.size)
    }

    private fun attr(parser: XmlPullParser, name: String): String =
        parser.getAttributeValue(null, name) ?: ""

    /** "[left,top][right,bottom]" → IntArray(left, top, right, bottom)。不足四个数返回 null。 */
    private fun boundsOf(b: String): IntArray? = try {
        // The optional minus sign keeps off-screen negative coordinates in their places.
        val m = Regex("""-?\d+""").findAll(b).map { it.value.toInt() }.toList()
        if (m.size >= 4) intArrayOf(m[0], m[1], m[2], m[3]) else null
    } catch (_: Throwable) { null }

    /** 节点清单格式化成文本，每行带编号、类型、文字和中心坐标。 */
    fun format(s: UiScreen): String {
        val sb = StringBuilder("当前：").append(s.pkg).append("\n屏幕 ")
            .append(s.w).append('×').append(s.h)
        if (s.total > s.nodes.size) sb.append("（共 ").append(s.total).append(" 个，只列主要的）")
        sb.append('\n')
        for (n in s.nodes) {
            sb.append('N').append(n.id).append(' ')
            val kind = when {
                // Editable is checked before clickable, so a clickable input box is labelled as an
                // input.
                n.editable -> "[输入框]"
                n.clickable -> "[可点]"
                n.scrollable -> "[可滑]"
                else -> "[文字]"
            }
            sb.append(kind).append(' ')
            val show = n.text.ifBlank { n.desc }
            // Cut to 40 chars with newlines flattened, so each node stays on one line.
            sb.append(show.take(40).replace('\n', ' '))
                .append(" (").append(n.cx).append(',').append(n.cy).append(")\n")
        }
        return sb.toString()
    }
}
