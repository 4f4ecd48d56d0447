/*
 * Runs a foreground service that holds the overlay card and an ongoing notification with a stop
 * action. onCreate creates the notification channel, enters the foreground, then creates the Card,
 * which registers itself with PhoneOverlay. A STOP intent cancels the session and stops the
 * service, and onDestroy then destroys and unregisters the card.
 */
package xyz.ralbedex.wangji

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * 手机操作的前台服务。承载两件事：
 *  1. 屏上浮卡（显示 agent 在干什么 + 停止按钮）
 *  2. 状态通知（让用户知道有任务在跑 + 停止按钮）
 */
class PhoneService : Service() {

    private var card: PhoneOverlay.Card? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel("phone_task", "操作手机", NotificationManager.IMPORTANCE_LOW)
        nm?.createNotificationChannel(ch)

        // The stop action starts this same service with action STOP, which onStartCommand turns
        // into a cancel and stopSelf.
        val pi = PendingIntent.getService(
            this, 2, Intent(this, PhoneService::class.java).setAction("STOP"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(this, "phone_task")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle("忘迹正在操作手机")
            .setContentText("点这里停止")
            .addAction(Notification.Action.Builder(null, "停止", pi).build())
            .setOngoing(true)
            .build()
        // On API 34 and above the special-use foreground service type is passed; older versions
        // use the overload without a type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(9001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(9001, n)
        }
        // The card is created only after the service has entered the foreground.
        card = PhoneOverlay.Card(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            PhoneSession.cancel()
            // Stopping leads to onDestroy, which removes the card's window.
            stopSelf()
        }
        return START_NOT_STICKY  // 进程被杀就不重启
    }

    override fun onDestroy() {
        card?.destroy()
        card = null
        super.onDestroy()
    }
}
