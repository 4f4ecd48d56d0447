package xyz.ralbedex.wangji

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.delay

// A11y 优先（不占剪贴板）→ 剪贴板粘贴 → Shizuku 兜底
object PhoneActions {
    // shell 抽象：默认走 ShizukuGate，可整体替换
    var shell: suspend (String) -> String = { ShizukuGate.exec(it) }

    suspend fun tap(n: UiNode): String {
        shell("input tap ${n.cx} ${n.cy}")
        return "点了「${n.text.ifBlank { n.desc }.take(20)}」"
    }

    suspend fun tapXY(x: Int, y: Int, w: Int, h: Int): String {
        require(x in 0 until w && y in 0 until h) { "坐标不在屏幕里" }
        shell("input tap $x $y")
        return "点了 ($x,$y)"
    }

    suspend fun swipe(dir: String, w: Int, h: Int): String {
        val cx = w / 2; val cy = h / 2
        val (x1, y1, x2, y2) = when (dir.lowercase()) {
            "up"    -> listOf(cx, h * 3 / 4, cx, h / 4)
            "down"  -> listOf(cx, h / 4, cx, h * 3 / 4)
            "left"  -> listOf(w * 3 / 4, cy, w / 4, cy)
            "right" -> listOf(w / 4, cy, w * 3 / 4, cy)
            else    -> listOf(cx, h * 3 / 4, cx, h / 4)
        }
        shell("input swipe $x1 $y1 $x2 $y2 300")
        return "滑了一下（$dir）"
    }

    suspend fun key(k: String): String {
        val code = when (k.lowercase()) {
            "home"   -> 3
            "back"   -> 4
            "enter"  -> 66
            "delete" -> 67
            else     -> throw IllegalArgumentException("不认识的键")
        }
        shell("input keyevent $code")
        return when (k.lowercase()) {
            "home"   -> "回到桌面"
            "back"   -> "按了返回"
            "enter"  -> "按了回车"
            else     -> "删了一个字"
        }
    }

    suspend fun wait(ms: Long): String {
        val clamped = ms.coerceIn(300, 3000)
        delay(clamped)
        return "等了 $clamped 毫秒"
    }

    suspend fun open(ctx: Context, app: String): String {
        val q = app.trim()
        val pm = ctx.packageManager
        // 枚举所有启动 Activity，按包名或应用名匹配（应用名忽略大小写包含即可，完全同名的先选）
        @SuppressLint("QueryPermissionsNeeded")
        val launchers = runCatching {
            pm.queryIntentActivities(
                android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_LAUNCHER), 0)
        }.getOrDefault(emptyList())

        val target = launchers.map { ri ->
            val ai = ri.activityInfo.applicationInfo
            val label = ai.loadLabel(pm).toString()
            ai to label
        }.sortedBy { (ai, label) -> ai.packageName != q && label != q }.firstOrNull { (ai, label) ->
            ai.packageName == q || label == q || label.contains(q, ignoreCase = true)
        } ?: error("没找到叫「$q」的应用")

        shell("monkey -p ${target.first.packageName} -c android.intent.category.LAUNCHER 1")
        return "打开了${target.second}"
    }

    fun asciiOnly(s: String) = s.all { it.code in 0x20..0x7e || it == '\n' }

    // 先试无障碍 setText；不行时非 ASCII 走剪贴板粘贴，ASCII 走 input text
    suspend fun type(ctx: Context, text: String, clear: Boolean): String {
        if (PhoneA11y.instance?.setText(text, clear) == true) return "输入了「${text.take(20)}」"
        // 要清空时先跳到末尾、一路退格删掉原有内容
        if (clear) shell("input keyevent 123 " + "67 ".repeat(250).trim())

        if (!asciiOnly(text)) {
            // input text 打不出中文，粘贴兜底（只好占剪贴板）
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("忘迹", text))
            shell("input keyevent 279") // KEYCODE_PASTE
            return "用剪贴板粘贴了「${text.take(20)}」"
        }
        // %s 是 input text 的空格转义；单引号按 shell 规则转义
        val safe = text.replace(" ", "%s").replace("'", "'\\''")
        shell("input text '$safe'")
        return "输入了「${text.take(20)}」"
    }
}
