package xyz.ralbedex.wangji

/** 版本号：设置页和检查更新读这里（3.0，第 40 版）。 */
object BuildConfig {
    const val VERSION_NAME = "3.0"
}
