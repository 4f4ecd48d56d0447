/*
 * Classifies agent actions by risk: blocked is a strong check on the target app's package name,
 * and risky is a weak check for text containing any listed keyword.
 */
package xyz.ralbedex.wangji

/**
 * 两级风控。
 *  - strong（Settings/安装器/金融 包名）→ [blocked]。
 *  - weak（文本含 发送/支付/删除/卸载 等）→ [risky]。
 */
object PhoneRisk {
    /** 文本里出现这些算有风险。弱信号，可能是"发送"这种正常按钮。 */
    val KEYWORDS = listOf(
        "发送", "支付", "付款", "转账", "确认",
        "删除", "卸载", "清空", "授权", "允许",
        "安装", "格式化",
        "拨号", "呼叫", "红包", "验证码",
    )

    /** 包名本身或其子包命中就算拦截。 */
    val BLOCKED = listOf(
        "com.android.settings",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.eg.android.AlipayGphone",
        "com.unionpay",
        "com.icbc",
        "com.ccb",
        "com.cmbchina",
        "com.bankcomm",
        "com.antfortune.wealth",           // 蚂蚁财富
        "com.android.vending",              // 应用商店
    )

    /**
     * Plain substring match, so "确认发送" is risky, as is any longer word containing a keyword.
     */
    fun risky(text: String): Boolean = KEYWORDS.any { text.contains(it) }

    fun blocked(pkg: String): Boolean {
        // Blank package names are never blocked.
        if (pkg.isBlank()) return false
        // Matches the exact name or a dot-separated child: com.icbc.mobile is blocked, com.icbcx
        // is not.
        return BLOCKED.any { p -> pkg == p || pkg.startsWith("$p.") }
    }
}
