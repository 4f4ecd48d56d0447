/*
 * Uses each emitted list only as a trigger to reveal the messages now in the viewport; the list's
 * contents are never read.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

/** 列表未在滚动时揭晓视口里可见的消息 */
internal class ChatScreenRevealCollector(
    private val listState: LazyListState,
    private val msgs: SnapshotStateList<Ai.Msg>,
    private val revealed: SnapshotStateMap<Int, Boolean>,
) : FlowCollector<List<Int>> {
    /**
     * Reveals are skipped during a scroll because ChatScreenScrollCollector handles that case and
     * reveals again once scrolling stops.
     */
    override suspend fun emit(value: List<Int>) { if (!listState.isScrollInProgress) revealVisible(listState, msgs, revealed) }
}
