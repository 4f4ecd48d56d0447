package xyz.ralbedex.wangji

/** 配色工具：内置主题与五槽颜色。 */
object ThemeKit {
    /** 五个 RGB 值补上不透明 alpha。 */
    private fun rgb(bg: Int, ink: Int, dim: Int, cyan: Int, gold: Int) =
        intArrayOf(bg or 0xFF000000.toInt(), ink or 0xFF000000.toInt(), dim or 0xFF000000.toInt(),
            cyan or 0xFF000000.toInt(), gold or 0xFF000000.toInt())

    /** 内置配色：名字 → 五槽颜色。 */
    val all: List<Pair<String, IntArray>> = listOf(
        "夜青" to rgb(0x05070B, 0xEAF2FF, 0x8FA3B8, 0x5FF2DA, 0xF2C078),
        "墨紫" to rgb(0x08060F, 0xEDE7FF, 0x9C90BE, 0xB69CFF, 0xFFB38A),
        "暖沙" to rgb(0x0B0805, 0xF5EBDF, 0xB39C86, 0xE8C08A, 0xF29B78),
        "海雾" to rgb(0x040A0C, 0xE6F4F5, 0x8AA3A8, 0x6FD8D2, 0xE8C88A),
        "素灰" to rgb(0x08090A, 0xECEDEF, 0x9AA0A6, 0xD8DCE0, 0xC8B98F)
    )

    /** 五槽中文名。 */
    val slots = listOf("底色", "正文", "次要", "冷色", "暖色")

    /** 颜色与内置主题完全一致时返回其名，否则「自定义」。 */
    fun nameOf(colors: IntArray): String = all.firstOrNull { it.second.contentEquals(colors) }?.first ?: "自定义"
}
