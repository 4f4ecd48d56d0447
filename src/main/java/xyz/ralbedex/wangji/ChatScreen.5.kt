package xyz.ralbedex.wangji

import android.content.Context

/** 动作的签名：名字 + 按键排序后的参数。*/
fun sig(c: Actions.Cmd) = "${c.name}|" + c.args.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }

/** 真去干活：读网页 / 上网查 / 翻旧账，结果拼成一段文字；没成就写一句说明。*/
suspend fun runTools(ctx: Context, cmds: List<Actions.Cmd>): String {
  val sb = StringBuilder()
  // Command names other than the three below add nothing to the output.
  for (c in cmds) when (c.name) {
    "fetch_page" -> {
      val url = c.args["url"].orEmpty()
      // Any thrown error becomes null, so a failed read still adds its header and a placeholder.
      val text = runCatching { Web.fetch(ctx, url) }.getOrNull()
      sb.append("\n【读了：$url】\n").append(text ?: "（没读成）")
    }
    "search_web" -> {
      // Falls back to "query" when "q" is blank.
      val q = c.args["q"].orEmpty().ifBlank { c.args["query"].orEmpty() }
      val hits = runCatching { Web.search(ctx, q) }.getOrNull()
      sb.append("\n【网上查：$q】\n").append(hits ?: "（没查成，可能没网）")
    }
    "recall" -> {
      val q = c.args["q"].orEmpty().ifBlank { c.args["query"].orEmpty() }
      val recall = Brain.recall(ctx, q)
      sb.append("\n【翻旧账：$q】\n").append(recall.ifBlank { "（日记里没有相关的事）" })
    }
  }
  return sb.toString()
}
