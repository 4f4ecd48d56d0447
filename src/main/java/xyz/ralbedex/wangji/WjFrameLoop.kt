/*
 * Waits for the next animation frame and hands its nanosecond timestamp, together with the shared
 * rotation, velocity, shape and morph states, to wjTick.
 */
package xyz.ralbedex.wangji

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref

/**
 * Each call handles only one frame, so the caller has to invoke it repeatedly; last is a mutable
 * box, so a value stored in it persists across calls.
 */
suspend fun wjFrameLoop(
    last: Ref.LongRef,
    style: Int, dragging: MutableState<Boolean>,
    yaw: MutableFloatState, yawV: MutableFloatState,
    pitch: MutableFloatState, pitchV: MutableFloatState,
    shapeA: MutableIntState, shapeB: MutableIntState,
    morph: MutableFloatState, frame: MutableIntState
) = withFrameNanos { t -> wjTick(last, style, dragging, yaw, yawV, pitch, pitchV, shapeA, shapeB, morph, frame, t) }
