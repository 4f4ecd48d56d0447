/*
 * Compares message seqs on screen across layout emissions through the shared seen set. For each
 * seq that dropped out since the last emission, it removes the revealed and revealDone entries.
 * The state is keyed by seq rather than list index.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

/** 离开视口(含 margin)的消息清掉揭晓状态(正在流式的除外) + seen 更新 */
internal class ChatScreenVisibilityCollector(
    private val seen: HashSet<Int>,
    private val margin: Float,
    private val msgs: SnapshotStateList<Ai.Msg>,
    private val streaming: Int?,
    private val revealed: SnapshotStateMap<Int, Boolean>,
    private val revealDone: SnapshotStateMap<Int, Boolean>,
) : FlowCollector<LazyListLayoutInfo> {
    /**
     * The streaming seq keeps its state even when it leaves the viewport; streaming is fixed at
     * construction.
     */
    override suspend fun emit(value: LazyListLayoutInfo) {
        val now = HashSet<Int>()
        for (v in value.visibleItemsInfo) {
            // An item counts as on screen if it overlaps the viewport widened by margin at both
            // ends. With viewport start 0 and margin 200, an item at offset -250 of size 100 ends
            // at -150 > -200 and is kept.
            if (v.offset + v.size > value.viewportStartOffset - margin && v.offset < value.viewportEndOffset + margin) {
                // Indices beyond the end of msgs are skipped by getOrNull.
                msgs.getOrNull(v.index)?.let { now.add(it.seq) }
            }
        }
        (seen - now).forEach { if (streaming == null || it != streaming) { revealed.remove(it); revealDone.remove(it) } }
        // seen is updated in place because it carries the state into the next emission.
        seen.clear(); seen.addAll(now)
    }
}
