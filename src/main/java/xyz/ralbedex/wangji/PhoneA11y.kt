package xyz.ralbedex.wangji

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 无障碍输入：只做一件事 —— 往当前有焦点的输入框里写字（[setText]）。
 * 不占剪贴板、能打中文；PhoneActions.type 先试它，不行再粘贴 / input text。
 * 开关在系统无障碍设置里；有 Shizuku 时 [enableByShell] 直接写 secure 设置打开。
 */
class PhoneA11y : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    // 只在 setText 时读窗口内容，事件和打断都不用处理
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** 往有输入焦点的可编辑框里写 [text]；clear=false 时接在原文后面。写成了返回 true。 */
    fun setText(text: String, clear: Boolean): Boolean {
        val node = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
        if (!node.isEditable) return false
        // 显示的是提示字时，框里其实是空的
        val old = if (clear || node.isShowingHintText) "" else node.text?.toString().orEmpty()
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, old + text)
        }
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    companion object {
        /** 系统连上服务时赋值，断开时清空。 */
        @Volatile var instance: PhoneA11y? = null

        private fun me(ctx: Context) = ComponentName(ctx, PhoneA11y::class.java)

        /** 系统设置里是否已启用本服务。 */
        fun enabled(ctx: Context): Boolean {
            val list = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            val me = me(ctx)
            return list.split(':').any { ComponentName.unflattenFromString(it.trim()) == me }
        }

        /** 用 Shizuku 的 shell 身份写 secure 设置，把本服务加进已启用列表。命令都跑成了返回 true。 */
        suspend fun enableByShell(ctx: Context): Boolean = runCatching {
            val me = me(ctx)
            val cur = ShizukuGate.exec("settings get secure ${Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES}").trim()
            // 没设过时 settings get 打印 "null"
            val list = cur.split(':').map { it.trim() }.filter { it.isNotEmpty() && it != "null" }
            if (list.none { ComponentName.unflattenFromString(it) == me }) {
                ShizukuGate.exec("settings put secure ${Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES} '${(list + me.flattenToString()).joinToString(":")}'")
            }
            ShizukuGate.exec("settings put secure ${Settings.Secure.ACCESSIBILITY_ENABLED} 1")
            true
        }.getOrDefault(false)
    }
}
