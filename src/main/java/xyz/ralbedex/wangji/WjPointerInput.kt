/*
 * Restarts wjGesture for each new gesture and passes the shared rotation and shape states through
 * unchanged.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * shapeB comes before shapeA here, in the same order wjGesture expects; awaitEachGesture keeps
 * looping until the pointer-input scope is cancelled.
 */
suspend fun PointerInputScope.wjPointerInput(
    pullUpBand: Boolean, dragging: MutableState<Boolean>,
    yaw: MutableFloatState, pitch: MutableFloatState,
    yawV: MutableFloatState, pitchV: MutableFloatState,
    shapeB: MutableIntState, shapeA: MutableIntState, morph: MutableFloatState
) = awaitEachGesture { wjGesture(pullUpBand, dragging, yaw, pitch, yawV, pitchV, shapeB, shapeA, morph) }
