package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        Crash.install(this)
        if (Build.VERSION.SDK_INT >= 33)
            // The notification permission is requested at runtime only from API 33 on.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
        // 闹钟调度与备忘录迁移：任何一步出错都不能让启动崩溃，一律 runCatching 兜底。
        runCatching { Scheduler.rescheduleAll(this) }
        runCatching { Memory.migrate(this) }
        Greeter.ensure(this)
        // The scope is not bound to the activity, so the refresh outlives it.
        CoroutineScope(Dispatchers.IO).launch { PromptFeed.refresh(this@MainActivity) }
        runCatching { Consolidate.schedule(this) }
        if (Consolidate.due(this)) {   // 到期则在后台跑一遍整理
            // Captures the application context so the background job keeps no reference to the
            // activity.
            val app = applicationContext
            CoroutineScope(Dispatchers.IO).launch { runCatching { Consolidate.run(app) } }
        }
        // 稍后再请求一次保活。
        Handler(Looper.getMainLooper()).postDelayed({ Perms.ensureWakeUp(this) }, 1200)
        // A null intent counts as no chat request.
        val wantChat = intent?.getBooleanExtra("chat", false) == true
        // Settings load before setContent so the first frame already uses them.
        Wj.apply(this); Motion.apply(this); Look.apply(this)
        setContent {
            WangjiApp(openChat = wantChat)
        }
    }

    // Activity 已存在时带 chat 标志进来 → 走 onNewIntent，直接切到聊天。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent see this one's extras.
        this.intent = intent
        if (intent.getBooleanExtra("chat", false)) setContent { WangjiApp(openChat = true) }
    }
}
