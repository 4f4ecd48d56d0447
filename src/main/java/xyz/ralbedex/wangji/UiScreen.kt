/*
 * Snapshot of one screen: package, size, captured UiNode list and total.
 */
package xyz.ralbedex.wangji

data class UiScreen(val pkg: String, val w: Int, val h: Int, val nodes: List<UiNode>, val total: Int)
