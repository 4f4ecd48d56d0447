/*
 * Works out which phone maker's Android build is running and opens that maker's auto-start or
 * power-saving settings page for this app, falling back to generic system settings pages. brand()
 * reads the Build fields once per call and picks which hard-coded component lists to use.
 * openAutoStart and openPowerSaver try each candidate through tryGo, stopping at the first launch
 * that does not throw. applyViaShizuku instead grants the same allowances through shell commands
 * via ShizukuGate, with no settings page involved.
 */
package xyz.ralbedex.wangji

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * 国产 ROM 识别 + 「自启动管理 / 省电保护」设置页跳转。
 * 按品牌依次尝试一组硬编码的已知厂商 Activity，任何一个启动成功就返回；都不中就退到系统通用「应用信息」。
 *
 * 跳转都带 Intent.FLAG_ACTIVITY_NEW_TASK，从非 Activity 的 [Context] 直接启动。
 */
object Rom {

    /**
     * Each label is the user-facing maker name that describe() shows.
     */
    enum class Brand(val label: String) {
        XIAOMI(label = "小米 / 红米 / POCO"),
        HUAWEI(label = "华为 / 荣耀"),
        OPPO(label = "OPPO / 一加 / realme"),
        VIVO(label = "vivo / iQOO"),
        SAMSUNG(label = "三星"),
        MEIZU(label = "魅族"),
        OTHER(label = "通用 Android"),
    }

    fun brand(): Brand {
        // Manufacturer, brand and display strings are joined, so a keyword in any one of them
        // counts.
        val s = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.DISPLAY}".lowercase()
        // The first matching branch wins, so a string with both "redmi" and "samsung" gives
        // XIAOMI; a device reporting "HONOR" lowercases to "honor" and maps to HUAWEI.
        return when {
            "xiaomi" in s || "redmi" in s || "poco" in s -> Brand.XIAOMI
            "huawei" in s || "honor" in s -> Brand.HUAWEI
            "oppo" in s || "oneplus" in s || "realme" in s || "oplus" in s -> Brand.OPPO
            "vivo" in s || "iqoo" in s -> Brand.VIVO
            "samsung" in s -> Brand.SAMSUNG
            "meizu" in s -> Brand.MEIZU
            else -> Brand.OTHER
        }
    }

    /**
     * Builds text of the form "<label> · Android <release>", for example "三星 · Android " followed
     * by the device's release string.
     */
    fun describe(): String = "${brand().label} · Android ${Build.VERSION.RELEASE}"

    /**
     * Returns package-to-Activity pairs in the order they are tried. OTHER has none, so callers go
     * straight to their generic fallback.
     */
    private fun autoStartPages(b: Brand): List<Pair<String, String>> = when (b) {
        Brand.XIAOMI -> listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        )
        Brand.HUAWEI -> listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        Brand.OPPO -> listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oplus.safecenter" to "com.oplus.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        )
        Brand.VIVO -> listOf(
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.PurviewTabActivity",
        )
        Brand.SAMSUNG -> listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        )
        Brand.MEIZU -> listOf(
            "com.meizu.safe" to "com.meizu.safe.permission.SmartBGActivity",
            "com.meizu.safe" to "com.meizu.safe.permission.PermissionMainActivity",
        )
        Brand.OTHER -> emptyList()
    }

    /**
     * Several of these pairs also appear in autoStartPages, so both buttons can land on the same
     * page. The Xiaomi entry is the same component that powerIntentForXiaomi builds, but without
     * the package extras.
     */
    private fun powerPages(b: Brand): List<Pair<String, String>> = when (b) {
        Brand.XIAOMI -> listOf(
            "com.miui.powerkeeper" to "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
        )
        Brand.HUAWEI -> listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.power.ui.HwPowerManagerActivity",
        )
        Brand.OPPO -> listOf(
            "com.coloros.oppoguardelf" to "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        )
        Brand.VIVO -> listOf(
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BatteryOptimizeActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        )
        Brand.SAMSUNG -> listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        )
        Brand.MEIZU -> listOf(
            "com.meizu.safe" to "com.meizu.safe.permission.SmartBGActivity",
        )
        Brand.OTHER -> emptyList()
    }

    fun openAutoStart(ctx: Context): Boolean {
        // Returns true as soon as one startActivity call does not throw. That only shows the
        // Activity launched, not that the user changed anything.
        for ((pkg, cls) in autoStartPages(brand())) {
            if (tryGo(ctx, Intent().setComponent(ComponentName(pkg, cls)))) return true
        }
        // When every maker page fails, or the brand is OTHER, the system app-details page for this
        // package is opened. The method returns false only if this launch throws too.
        return tryGo(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg(ctx)))
    }

    fun openPowerSaver(ctx: Context): Boolean {
        // The Xiaomi intent with extras is tried first, before the plain component list, which
        // targets the same Activity.
        powerIntentForXiaomi(ctx)?.let { if (tryGo(ctx, it)) return true }
        for ((pkg, cls) in powerPages(brand())) {
            if (tryGo(ctx, Intent().setComponent(ComponentName(pkg, cls)))) return true
        }
        // The generic battery-optimization list comes before the app-details page, which is the
        // last resort.
        if (tryGo(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return true
        return tryGo(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg(ctx)))
    }

    /**
     * 通过 Shizuku 执行免 UI 的 ROM 侧放行（免电池优化 / 后台 / 唤醒锁 / 自启动 appops allow）。
     * 每条命令单独执行，失败仅打日志不中断，返回每一项是否成功。
     */
    suspend fun applyViaShizuku(ctx: Context): List<Pair<String, Boolean>> {
        val pkg = ctx.packageName
        val cmds = listOf(
            "免电池优化" to "cmd deviceidle whitelist +$pkg",
            "允许后台运行" to "cmd appops set $pkg RUN_IN_BACKGROUND allow",
            "允许后台活动" to "cmd appops set $pkg RUN_ANY_IN_BACKGROUND allow",
            "允许唤醒锁" to "cmd appops set $pkg WAKE_LOCK allow",
            "允许自启动" to "cmd appops set $pkg AUTO_START allow",
        )
        // Commands run one after another, and the result keeps the order of cmds. A step counts as
        // failed only when exec throws, so an exec call that returns normally is reported as
        // success.
        return cmds.map { (label, cmd) ->
            val ok = runCatching { ShizukuGate.exec(cmd) }.isSuccess
            if (!ok) Log.w("Wangji", "rom: $label 未生效（$cmd）")
            label to ok
        }
    }

    /**
     * Returns null for any brand but XIAOMI. The extras pass this app's package name and display
     * label to the target page.
     */
    fun powerIntentForXiaomi(ctx: Context): Intent? =
        if (brand() != Brand.XIAOMI) null
        else Intent()
            .setComponent(
                ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                ),
            )
            .putExtra("package_name", ctx.packageName)
            .putExtra("package_label", ctx.applicationInfo.loadLabel(ctx.packageManager).toString())

    /**
     * ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:" URI that names the app whose details
     * are shown.
     */
    private fun pkg(ctx: Context): Uri = Uri.parse("package:${ctx.packageName}")

    /**
     * Any exception, for example a missing Activity or a refused launch, turns into false. Note
     * that the flag is added to the caller's own Intent object.
     */
    private fun tryGo(ctx: Context, intent: Intent): Boolean = runCatching {
        // NEW_TASK is required because ctx may be an Application or Service rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        true
    }.getOrDefault(false)
}
