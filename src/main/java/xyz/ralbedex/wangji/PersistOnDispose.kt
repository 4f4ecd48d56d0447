/*
 * Wraps one call to persist in a Compose DisposableEffectResult, so it runs when the effect is
 * disposed.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * fontScale and widthDp are fixed when this is built, while msgs and heights stay the same
 * snapshot collections, so persist sees their contents at dispose time.
 */
private class PersistOnDispose(
    private val previewMsgs: List<Ai.Msg>,
    private val msgs: SnapshotStateList<Ai.Msg>,
    private val ctx: Context,
    private val chatId: String,
    private val heights: SnapshotStateMap<Int, Float>,
    private val fontScale: Float,
    private val widthDp: Float,
) : DisposableEffectResult {
    override fun dispose() {
        persist(previewMsgs, msgs, ctx, chatId, heights, fontScale, widthDp)
    }
}
