/*
 * Animates a lazy list by a pixel distance with the given tween, suspending until the animation
 * ends.
 */
package xyz.ralbedex.wangji

import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListBy(listState: LazyListState, dist: Float, spec: TweenSpec<Float>) {
    listState.animateScrollBy(dist, spec)
}
