package xyz.ralbedex.wangji

// UI 树节点快照：文本、描述、类名、可交互属性与中心坐标。
data class UiNode(val id: Int, val text: String, val desc: String, val cls: String,
                  val clickable: Boolean, val editable: Boolean, val scrollable: Boolean,
                  val cx: Int, val cy: Int)
