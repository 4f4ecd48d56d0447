/*
 * Shows a full-screen list of closed items, read once from Store.history, each in a card with an
 * icon, its text and a status-and-time line. Items whose status is "done" get a cyan check and
 * brighter text. Every other item is shown as deleted, with a dimmed close icon. The back box is
 * the only control and calls onClose. An empty history shows a centered hint instead of the list.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 历史：做完的和删掉的事都列在这里。
 */
@Composable
fun HistoryScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // remember has no keys, so the history is read once when the screen enters composition. Store
    // changes made while it stays shown do not appear.
    val all = remember { Store.history(ctx) }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.height(18.dp))

        // 顶部：返回 · 标题
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).wjPress(onClick = onClose),
                contentAlignment = Alignment.CenterStart
            ) { WjIconView(WjIcon.Back, Wj.dim, 20.dp) }
            Spacer(Modifier.weight(1f))
            Text("最近的事", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
            Spacer(Modifier.weight(1f))
            // This 40dp spacer mirrors the 40dp back box, so the two weighted spacers center the
            // title across the row.
            Spacer(Modifier.size(40.dp))
        }

        Spacer(Modifier.height(24.dp))

        if (all.isEmpty()) {
            // weight(1f) gives the hint column all the remaining height, which lets
            // Arrangement.Center place the text in the vertical middle.
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    "还什么都没有。\n做完一件，或者放手一件，都会落在这里。",
                    color = Wj.dim, fontSize = 14.sp, lineHeight = 24.sp
                )
            }
        } else {
            // The 30dp bottom padding lets the last card scroll clear of the screen edge.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                contentPadding = PaddingValues(bottom = 30.dp)
            ) {
                // Items are keyed by id, so each card stays tied to its item when the list
                // changes. Ids must be unique here, or LazyColumn throws.
                items(all, key = { it.id }) { p ->
                    val done = p.status == "done"
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            WjIconView(
                                if (done) WjIcon.Check else WjIcon.Close,
                                if (done) Wj.cyan.copy(alpha = 0.85f) else Wj.dim.copy(alpha = 0.7f),
                                16.dp
                            )
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    p.text,
                                    color = Wj.ink.copy(alpha = if (done) 0.92f else 0.66f),
                                    fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 23.sp
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    (if (done) "做完了" else "删掉了") + " · " +
                                        TimeFmt.mdhm(if (p.closedAt > 0) p.closedAt else p.createdAt),
                                    color = Wj.dim.copy(alpha = 0.72f), fontSize = 11.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
