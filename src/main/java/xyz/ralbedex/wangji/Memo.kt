/*
 * Describes one memo entry and formats it as a pipe-separated list line.
 */
package xyz.ralbedex.wangji

data class Memo(val level: Int, val date: String, val title: String, val path: String) {
    // 持久化成一行文本。
    fun line() = "- $level | $date | $title | $path"
}
