/*
 * Shows a single floating card over other apps that reports what the agent is doing, offers a stop
 * control, and can pause the agent for a yes/no answer. The PhoneOverlay object is the entry
 * point. ensure starts PhoneService, whose Card registers itself through attach. The running,
 * done, hide, confirm and pause calls forward to whichever card is registered, or do nothing when
 * none is. Every view change is posted to the main looper, so callers may be on any thread. ask
 * suspends a coroutine until a button tap, a 60-second timeout or cancellation settles it, and the
 * stop control calls PhoneSession.cancel directly.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 屏上浮卡：显示 agent 在干什么 + 停止按钮。
 * 顶部居中，可上下拖动。
 *
 * 单例：同时只能有一张，由 [PhoneService] 持有生命周期。
 */
object PhoneOverlay {

    private const val ID = 9001

    fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /** 起前台服务承载浮卡。返回 false 表示没浮层权限或服务起不来。 */
    fun ensure(ctx: Context): Boolean {
        // Without overlay permission no card can be added, so the service is not started at all.
        if (!canDraw(ctx)) return false
        // 确保服务在跑
        try { ctx.startForegroundService(Intent(ctx, PhoneService::class.java)) } catch (_: Throwable) {}
        // ui 还没注册时再起一次服务，起得来就算成功
        return ui != null || try { ctx.startService(Intent(ctx, PhoneService::class.java)); true } catch (_: Throwable) { false }
    }

    /**
     * These return null when no card is registered; otherwise they return whether the main looper
     * accepted the post.
     */
    fun running(say: String) = ui?.show(say)
    fun done() = ui?.done()
    fun hide() = ui?.hide()

    /** 停下来问主人。点允许返回 true，拒绝、超时或没有浮卡返回 false。 */
    suspend fun confirm(text: String): Boolean = ui?.ask(text, ok = "允许", cancel = "拒绝") ?: false

    /** 停下来问主人。点继续返回 true，点停下返回 false。 */
    suspend fun pause(reason: String): Boolean = ui?.ask(reason, ok = "继续", cancel = "停下") ?: false

    /**
     * attach writes this from a Card's init, and it is read from any thread, hence volatile.
     */
    @Volatile private var ui: PhoneOverlay.Card? = null

    fun attach(c: Card) { ui = c }
    /**
     * This clears ui only if c is still the registered card, so destroying an older card never
     * unregisters a newer one.
     */
    fun detach(c: Card) { if (ui === c) ui = null }

    /** 实际绘制。生命周期由 PhoneService 控制。 */
    class Card(private val ctx: Context) {
        private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        private val main = Handler(Looper.getMainLooper())
        private val root: LinearLayout
        private val dot: View
        private val say: TextView
        private val askRow: LinearLayout
        private val ask: TextView
        private val yes: TextView
        private val no: TextView
        /**
         * Completes the coroutine suspended in ask; there is at most one, replaced on each ask and
         * cleared by answer, cancellation or destroy.
         */
        private var waiter: ((Boolean) -> Unit)? = null
        /**
         * The pending 60-second auto-refuse, kept so it can be removed once an answer arrives.
         */
        private var timeout: Runnable? = null
        /** done's hide two seconds on, taken back when the card is shown again before then. */
        private val hideLater = Runnable { hide() }

        init {
            root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(18).toFloat()
                    setColor(Color.parseColor("#F2FFFFFF"))
                    setStroke(dp(1), Color.parseColor("#22000000"))
                }
                elevation = dp(8).toFloat()
            }
            // 状态行：小点 + 文字 + 停止按钮
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            dot = View(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#D9A441")) }
            }
            row.addView(dot, LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(8) })
            say = txt("", 13f, "#66000000")
            row.addView(say, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(txt("停", 13f, "#8C2F1F").apply {
                setPadding(dp(10), dp(4), dp(10), dp(4))
                setOnClickListener { PhoneSession.cancel() }
            })
            root.addView(row)

            // 确认行：默认隐藏
            askRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
            }
            ask = txt("", 13f, "#33000000").apply { setPadding(0, dp(8), 0, dp(6)) }
            askRow.addView(ask)
            val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            yes = txt("允许", 13f, "#8C2F1F").apply {
                setPadding(dp(10), dp(6), dp(10), dp(6))
                setOnClickListener { answer(true) }
            }
            no = txt("拒绝", 13f, "#88000000").apply {
                setPadding(dp(10), dp(6), dp(10), dp(6))
                setOnClickListener { answer(false) }
            }
            btns.addView(yes)
            btns.addView(no)
            askRow.addView(btns)
            root.addView(askRow)

            // 顶部居中偏移。可上下拖动位置。
            root.setOnTouchListener(Drag())

            // Not focusable and not touch-modal: the card takes taps inside its bounds, while
            // touches elsewhere and key input still go to the app beneath.
            val lp = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                // Offset from the top edge; Drag changes only this y value.
                y = dp(140)
            }
            try { wm.addView(root, lp) } catch (_: Throwable) {}
            attach(this)
        }

        fun show(text: String): Boolean = main.post {
            main.removeCallbacks(hideLater)
            root.visibility = View.VISIBLE
            askRow.visibility = View.GONE
            // A blank status falls back to a placeholder, so the status row never shows empty
            // text.
            say.text = text.ifBlank { "在" }
        }
        fun done(): Boolean = main.post {
            say.text = "做完了"
            askRow.visibility = View.GONE
            // Hides the card 2000 ms after the finished text appears, unless show or ask brings
            // it back within those two seconds.
            main.postDelayed(hideLater, 2000)
        }
        fun hide(): Boolean = main.post { root.visibility = View.GONE }

        /** 弹确认行。挂起协程等用户点。60 秒没答当拒绝——agent 别卡死。 */
        suspend fun ask(text: String, ok: String, cancel: String): Boolean = suspendCancellableCoroutine { k ->
            // The waiter and timeout are set on the main thread too, where answer reads them.
            main.post {
                main.removeCallbacks(hideLater)
                root.visibility = View.VISIBLE  // 确保可见
                dot.setBackgroundColor(Color.parseColor("#D9A441"))  // 琥珀：等你点头
                say.text = "等你点头"
                ask.text = text
                yes.text = ok; no.text = cancel
                askRow.visibility = View.VISIBLE
                // 先清掉旧的等待者（理论上不会同时两个在等，但万一）
                waiter?.invoke(false)
                // The isActive check keeps a late tap or timeout from resuming a coroutine that was
                // already cancelled or resumed.
                waiter = { if (k.isActive) k.resume(it) }
                timeout?.let { main.removeCallbacks(it) }
                // After 60 000 ms the question is answered as refused, through the same path as a
                // tap.
                val t = Runnable { answer(false) }
                main.postDelayed(t, 60_000)
                timeout = t
            }
            // On cancellation the waiter and timeout are dropped on the main thread; the
            // confirmation row stays as it is.
            k.invokeOnCancellation { main.post { clearWaiter() } }
        }

        /**
         * Reads and clears the waiter before invoking it, so a second tap or the timeout finds
         * nothing to resume.
         */
        private fun answer(v: Boolean): Boolean = main.post {
            val w = waiter
            clearWaiter()
            askRow.visibility = View.GONE
            w?.invoke(v)
        }
        private fun clearWaiter() {
            waiter = null
            timeout?.let { main.removeCallbacks(it) }
            timeout = null
        }

        /**
         * Drops any waiter without resuming it, removes the window and unregisters; a suspended
         * ask then ends only through coroutine cancellation.
         */
        fun destroy() {
            clearWaiter()
            try { wm.removeView(root) } catch (_: Throwable) {}
            detach(this)
        }

        private fun txt(s: String, sp: Float, color: String) = TextView(ctx).apply {
            text = s; setTextColor(Color.parseColor(color)); textSize = sp
        }
        /**
         * Converts dp to pixels, truncating: at density 2.75, dp(14) is 38.5 and becomes 38.
         */
        private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

        /** 上下拖动而已，不横移（root 已经居中）。 */
        private inner class Drag : View.OnTouchListener {
            private var downY = 0f
            private var startY = 0
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                // Returns false if the root is not attached with window layout params.
                val p = root.layoutParams as? WindowManager.LayoutParams ?: return false
                when (e.action) {
                    // Records the finger's screen y and the window's y, so moves are measured from
                    // the press point.
                    MotionEvent.ACTION_DOWN -> { downY = e.rawY; startY = p.y; return true }
                    MotionEvent.ACTION_MOVE -> {
                        // For example, startY 385, downY 900 and rawY 960 give y 445, so the card
                        // follows the finger by 60 px.
                        p.y = (startY + (e.rawY - downY)).toInt()
                        try { wm.updateViewLayout(root, p) } catch (_: Throwable) {}
                        return true
                    }
                }
                // Other actions, such as ACTION_UP, are not consumed.
                return false
            }
        }
    }
}
