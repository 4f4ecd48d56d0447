/*
 * Reacts to scroll-in-progress flags. A false flag triggers a single reveal. A true flag starts a
 * poll loop that lets sampler decide when to reveal while the list moves, then reveals once more
 * after it stops.
 */
package xyz.ralbedex.wangji

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** "滚动中实时揭晓 + 停止后收尾揭晓" */
internal class ChatScreenScrollCollector(
    private val listState: LazyListState,
    private val msgs: SnapshotStateList<Ai.Msg>,
    private val revealed: SnapshotStateMap<Int, Boolean>,
    private val sampler: ScrollSampler,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False means no scroll is running, so one reveal covers whatever is now visible.
        if (!value) { revealVisible(listState, msgs, revealed); return }
        // 滚动期间每 24ms 采样一次首个可见项的偏移,由 sampler 决定是否揭晓
        while (listState.isScrollInProgress) {
            // An empty viewport is treated as offset 0.
            val y = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.offset ?: 0
            if (sampler.sample(y, SystemClock.uptimeMillis())) revealVisible(listState, msgs, revealed)
            // delay is cancellable, so the loop ends if the collecting coroutine is cancelled.
            delay(24)
        }
        // Runs once the loop exits, so the resting position is revealed even if sampler rejected
        // the last sample.
        revealVisible(listState, msgs, revealed)
    }
}
