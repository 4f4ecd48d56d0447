/*
 * Draws an animated app background and a set of press-animated controls, geometric icons and small
 * animated marks, all in Jetpack Compose. WjBackground keeps yaw, pitch, their velocities, a
 * two-shape morph and a frame counter in remembered state. Its pointer handler writes these while
 * a finger drags the globe, or picks a new morph target on a top-band swipe. wjTick steps them by
 * elapsed frame time and bumps the counter, which the Canvas reads so it redraws from the current
 * state, projecting vertices through the shared ShapeField and drawing wireframes with wire. The
 * clickable controls mostly share one pattern: a MutableInteractionSource feeds pressed state into
 * a spring animation applied in graphicsLayer, with indication off and a haptic tick before the
 * callback.
 */
package xyz.ralbedex.wangji

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fills its space with a vertical gradient and, when Look.bgStyle equals Look.PARTICLES and
 * showStars is set, a rotatable dot cloud over cross-fading wireframes, then composes content on
 * top. warm swaps the accent from Wj.cyan to Wj.gold; pullUpBand enables the top-band swipe and,
 * as the pointerInput key, restarts the gesture handler when it changes.
 */
@Composable
fun WjBackground(
    warm: Boolean = false,
    pullUpBand: Boolean = false,
    modifier: Modifier = Modifier,
    showStars: Boolean = true,
    content: @Composable () -> Unit = {},
) {
    // time runs 0 to 1 linearly every 18 s and then restarts; the twinkle multiplies it by six, so
    // six whole sine periods fit in one cycle and the wrap from 1 to 0 causes no jump.
    val transition = rememberInfiniteTransition(label = "bg")
    val time by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(18000, easing = LinearEasing)),
        label = "t",
    )
    val glow by transition.animateFloat(
        initialValue = 0.55f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(5400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glow",
    )

    // ── Drag physics (in screen-facing view space) ─────────────────────────
    val yaw = remember { mutableFloatStateOf(0.5f) }
    // Angular velocities in radians per second: set from fling speed on release, zeroed on every
    // drag move and decayed by wjTick.
    val yawV = remember { mutableFloatStateOf(0f) }
    // pitch starts tilted 0.22 rad and is held within ±1.1 rad (about ±63°) both by the drag
    // handler and by wjTick.
    val pitch = remember { mutableFloatStateOf(0.22f) }
    val pitchV = remember { mutableFloatStateOf(0f) }
    // True while a finger that started on the globe is down; wjTick then leaves yaw and pitch
    // alone so only the finger moves the globe.
    val dragging = remember { mutableStateOf(false) }

    // Continuous morph between two shapes.
    val shapeA = remember { mutableIntStateOf(0) } // shape we fade from
    // Idle means shapeA equals shapeB with morph at 1; a band swipe sets shapeB to a new index and
    // morph to 0, and wjTick copies shapeB into shapeA once morph reaches 1.
    val shapeB = remember { mutableIntStateOf(0) } // shape we fade toward
    // morph is the raw 0..1 progress; the draw block eases it with smoothstep before blending.
    val morph = remember { mutableFloatStateOf(1f) }

    // Bumps every frame so the Canvas below redraws.
    val frame = remember { mutableIntStateOf(0) }
    val style = Look.bgStyle
    // Projection buffers shared by the wireframes and the dot cloud.
    val field = remember { ShapeField() }

    // Frame loop: advances spin, inertia and morph once per frame, going
    // through the InfiniteAnimationPolicy when one is present.
    LaunchedEffect(Unit) {
        // A Ref.LongRef lets each loop iteration update the previous frame timestamp in place; it
        // starts at 0.
        val last = Ref.LongRef()
        // Null when the coroutine context has no policy installed, in which case the loop runs the
        // frame directly.
        val policy = coroutineContext[InfiniteAnimationPolicy]
        while (true) {
            if (policy != null) {
                policy.onInfiniteOperation { wjFrameLoop(last, style, dragging, yaw, yawV, pitch, pitchV, shapeA, shapeB, morph, frame) }
            } else {
                wjFrameLoop(last, style, dragging, yaw, yawV, pitch, pitchV, shapeA, shapeB, morph, frame)
            }
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .pointerInput(pullUpBand) {
                // Grab near the globe to rotate it; with pullUpBand, a vertical
                // swipe in the top band switches the target shape.
                val bandPx = 108.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // r is 27% of the smaller side, matching the drawn scale, and dividing the
                    // offset by 1.4 widens the hit circle to 1.4 r. On a 1080 × 2000 view r is
                    // 291.6 px, so a touch within about 408 px of the centre grabs the globe.
                    val r = minOf(size.width, size.height) * 0.27f
                    val dx = (down.position.x - size.width / 2f) / 1.4f
                    val dy = (down.position.y - size.height / 2f) / 1.4f
                    val onGlobe = sqrt(dx * dx + dy * dy) < r
                    // The band is the top 108 dp measured from the Box's top edge, converted to
                    // pixels once per handler start.
                    val inBand = pullUpBand && down.position.y < bandPx
                    // Gestures starting off the globe and outside the band end here without
                    // consuming anything, leaving them to other handlers.
                    if (!onGlobe && !inBand) return@awaitEachGesture
                    // The tracker is seeded with the down position so the release velocity
                    // includes the very first movement.
                    val tracker = VelocityTracker()
                    tracker.addPosition(down.uptimeMillis, down.position)
                    // total sums the tracked pointer's movement for the band swipe threshold.
                    var total = Offset.Zero
                    if (onGlobe) dragging.value = true
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the pointer that went down is followed; the loop ends when it lifts
                        // or no longer appears in an event.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        val d = change.position - change.previousPosition
                        total += d
                        tracker.addPosition(change.uptimeMillis, change.position)
                        if (onGlobe) {
                            // Zeroing velocity on each move means only the speed at release
                            // decides the fling.
                            yawV.floatValue = 0f; pitchV.floatValue = 0f
                            // 0.005 rad per pixel: a 200 px horizontal drag turns the globe by 1
                            // rad.
                            yaw.floatValue += d.x * 0.005f
                            pitch.floatValue = (pitch.floatValue + d.y * 0.005f).coerceIn(-1.1f, 1.1f)
                        }
                        // Every move is consumed, band swipes included, so other pointer handlers
                        // see these changes as already used.
                        change.consume()
                    }
                    if (onGlobe) {
                        // Velocity comes back in px/s and × 0.005 turns it into rad/s: a 2000 px/s
                        // flick gives 10 rad/s of yaw, and the 14 and 10 rad/s caps bound very
                        // fast flicks.
                        val v = tracker.calculateVelocity()
                        yawV.floatValue = (v.x * 0.005f).coerceIn(-14f, 14f)
                        pitchV.floatValue = (v.y * 0.005f).coerceIn(-10f, 10f)
                        // Clearing dragging hands the globe back to wjTick's spin and inertia.
                        dragging.value = false
                    } else {
                        // Swipes move in the band: more than 28 px down targets OCTA, more than
                        // 28 px up targets CUBE, and anything shorter keeps the current target.
                        val target = when {
                            total.y > 28f -> ShapeField.OCTA
                            total.y < -28f -> ShapeField.CUBE
                            else -> shapeB.intValue
                        }
                        // A swipe is ignored while a morph runs (shapeA differs from shapeB), so a
                        // blend always runs between exactly two shapes and finishes before another
                        // can start.
                        if (target != shapeB.intValue && shapeA.intValue == shapeB.intValue) {
                            shapeB.intValue = target
                            // Restarting at 0 shows shapeA fully, then fades toward shapeB.
                            morph.floatValue = 0f
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading frame subscribes this draw block to the counter, so every bump redraws the
            // Canvas with yaw, pitch and morph as they stand.
            frame.intValue
            val w = size.width; val h = size.height
            val bg = Wj.bg
            // Three stops: top nudged 4.5% toward Wj.ink, middle plain Wj.bg, bottom 45% toward
            // black.
            drawRect(
                Brush.verticalGradient(
                    listOf(lerp(bg, Wj.ink, 0.045f), bg, lerp(bg, Color.Black, 0.45f)),
                ),
            )

            // Without showStars only the gradient is drawn.
            if (style == Look.PARTICLES && showStars) {
                val accent = if (warm) Wj.gold else Wj.cyan
                // scale is the projection radius in pixels, the same 27% of the smaller side that
                // the gesture hit test uses, and the cloud sits at the view's centre.
                val scale = minOf(w, h) * 0.27f
                val cx = w / 2f; val cy = h * 0.5f
                // Sines and cosines of yaw and pitch are computed once per frame and passed to
                // every project call rather than per vertex.
                val cyw = cos(yaw.floatValue); val syw = sin(yaw.floatValue)
                val cp = cos(pitch.floatValue); val sp = sin(pitch.floatValue)
                val m = morph.floatValue
                // For example m = 0.25 gives k ≈ 0.156 and m = 0.5 gives 0.5, with zero slope at
                // both ends so the blend eases in and out.
                val k = m * m * (3f - 2f * m) // smoothstep easing for the blend

                // A soft halo at 5% accent alpha reaching 2.6 × scale from the centre.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(accent.copy(alpha = 0.05f), Color.Transparent),
                        center = Offset(cx, cy), radius = scale * 2.6f,
                    ),
                    radius = scale * 2.6f, center = Offset(cx, cy),
                )

                // Backdrop wireframes at the shared morph fraction.
                wire(field, cx, cy, scale, cyw, syw, cp, sp, accent, shapeA.intValue, 1f - k)
                // The wireframes cross-fade with weights 1 − k and k; when idle k is 1, so wire
                // skips the shapeA call by its alpha test and only shapeB is drawn.
                wire(field, cx, cy, scale, cyw, syw, cp, sp, accent, shapeB.intValue, k)

                // Dot cloud: morph-lerped vertices, projected and drawn with
                // depth shading and a twinkle.
                val a = field.tx[shapeA.intValue]; val b = field.tx[shapeB.intValue]
                // Dot radii are in units of 0.9 dp so they follow screen density.
                val rPx = 0.9f.dp.toPx()
                // Each dot reads three consecutive floats (x, y, z) from both shapes' arrays and
                // blends them by k, so dot i of shapeA slides to dot i of shapeB; both arrays need
                // at least 3 × N entries.
                for (i in 0 until ShapeField.N) {
                    val p = i * 3
                    // project writes screen x, y and a depth value into field.out, which is read
                    // right away before the next call overwrites it.
                    field.project(
                        a[p] + (b[p] - a[p]) * k, a[p + 1] + (b[p + 1] - a[p + 1]) * k, a[p + 2] + (b[p + 2] - a[p + 2]) * k,
                        cx, cy, scale, cyw, syw, cp, sp,
                    )
                    // Maps out[2] from −1.42..1.42 onto 0..1 and clamps; a higher depth gets more
                    // alpha, more accent colour and a larger radius.
                    val depth = ((field.out[2] + 1.42f) / 2.84f).coerceIn(0f, 1f)
                    // Twinkle ranges 0.44 to 1; the per-dot phase of i × 0.73 rad keeps
                    // neighbouring dots out of step.
                    val twinkle = 0.72f + 0.28f * sin(time * 2f * PI.toFloat() * 6f + i * 0.73f)
                    // At depth 0 a dot has radius 0.55 units and 7% alpha; at depth 1, 1.7 units
                    // and 59% alpha, each alpha then scaled by twinkle.
                    drawCircle(
                        color = lerp(Wj.ink, accent, 0.22f * depth).copy(alpha = (0.07f + 0.52f * depth) * twinkle),
                        radius = (0.55f + 1.15f * depth) * rPx,
                        center = Offset(field.out[0], field.out[1]),
                    )
                }
            }
        }
        // content is composed after the Canvas, so it draws above the background and, as a child,
        // receives pointer events before the Box's gesture handler.
        content()
    }
}

// One frame of the background loop (wjFrameLoop): advances spin, inertia and morph.
internal fun wjTick(
    last: Ref.LongRef,
    style: Int, dragging: MutableState<Boolean>,
    yaw: MutableFloatState, yawV: MutableFloatState,
    pitch: MutableFloatState, pitchV: MutableFloatState,
    shapeA: MutableIntState, shapeB: MutableIntState,
    morph: MutableFloatState, frame: MutableIntState,
    frameTimeNanos: Long,
) {
    // dt is seconds since the previous frame: 16 ms on the first call (last still 0), otherwise
    // clamped to 0..0.05, so a 200 ms stall advances physics by only 50 ms and a backward
    // timestamp gives 0.
    val dt = if (last.element == 0L) 0.016f else ((frameTimeNanos - last.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
    last.element = frameTimeNanos
    // With dt of 0 or any style other than PARTICLES, all physics state is left unchanged.
    if (dt > 0f && style == Look.PARTICLES) {
        if (!dragging.value) {
            // The 0.13 rad/s base spin adds to any fling velocity; alone it makes one full turn in
            // about 48 s.
            yaw.floatValue += (yawV.floatValue + 0.13f) * dt // gentle continuous spin
            // exp(−2.3 dt) decays velocity at the same rate whatever the frame rate, halving it
            // about every 0.3 s: a 10 rad/s fling drops to about 1.25 rad/s after 0.9 s.
            yawV.floatValue *= exp(-2.3f * dt)
            pitch.floatValue = (pitch.floatValue + pitchV.floatValue * dt).coerceIn(-1.1f, 1.1f)
            pitchV.floatValue *= exp(-2.3f * dt)
        }
        // Morph advances only while the shapes differ and takes 0.8 s in total: a 16 ms frame adds
        // 0.02.
        if (shapeA.intValue != shapeB.intValue) {
            morph.floatValue = (morph.floatValue + dt / 0.8f).coerceAtMost(1f)
            // Completion copies shapeB into shapeA and pins morph at 1, the idle state the swipe
            // handler requires before it accepts another target.
            if (morph.floatValue >= 1f) { shapeA.intValue = shapeB.intValue; morph.floatValue = 1f }
        }
    }
    // The counter bumps on every frame even when style is not PARTICLES, so the Canvas keeps
    // invalidating regardless of style.
    frame.intValue++
}

// Projects one wireframe vertex set and draws its edges and glowing nodes.
private fun DrawScope.wire(
    f: ShapeField, cx: Float, cy: Float, scale: Float, cyw: Float, syw: Float, cp: Float, sp: Float,
    accent: Color, shape: Int, alpha: Float,
) {
    // Returns early for a shape with no vertices or a near-invisible fade weight, skipping
    // projection and every draw.
    val n = f.vcount[shape]
    if (n == 0 || alpha <= 0.004f) return
    val verts = f.verts[shape]
    // Projected points go into local arrays because each project call overwrites field.out, and
    // edges need both endpoints after all vertices are projected.
    val tx = FloatArray(n); val ty = FloatArray(n); val tz = FloatArray(n)
    for (i in 0 until n) {
        val p = i * 3
        f.project(verts[p], verts[p + 1], verts[p + 2], cx, cy, scale, cyw, syw, cp, sp)
        tx[i] = f.out[0]; ty[i] = f.out[1]; tz[i] = ((f.out[2] + 1.42f) / 2.84f).coerceIn(0f, 1f)
    }
    // edges is a flat list of vertex index pairs: entries 2j and 2j + 1 join two vertices, so its
    // length must be even and each index below n.
    val edges = f.edges[shape]
    var i = 0
    while (i < edges.size) {
        val a = edges[i]; val b = edges[i + 1]
        // Each edge uses the mean depth of its two ends for alpha (3.5% to 13.5%, times the fade
        // weight) and for width (1 to 1.7 px).
        val depth = (tz[a] + tz[b]) * 0.5f
        drawLine(
            Wj.ink.copy(alpha = (0.035f + 0.10f * depth) * alpha), Offset(tx[a], ty[a]), Offset(tx[b], ty[b]),
            strokeWidth = 1f + 0.7f * depth,
        )
        i += 2
    }
    // Nodes are drawn after all edges so they sit on top; radius runs 1.1 to 2.5 px and alpha 10%
    // to 40% with depth.
    for (i in 0 until n) {
        drawCircle(accent.copy(alpha = (0.10f + 0.30f * tz[i]) * alpha), 1.1f + 1.4f * tz[i], Offset(tx[i], ty[i]))
    }
}

/** Press feedback: spring-scale + opacity dim + optional haptic. */
@Composable
fun Modifier.wjPress(
    scaleDown: Float = 0.88f,
    haptic: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // One interaction source feeds both clickable and the pressed state, so scale and dim follow
    // this element's own presses; indication is null, so these animations are the only visual
    // feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val view = LocalView.current
    // Damping 0.42 is well under 1, so on release the scale overshoots past 1 before settling,
    // giving the bounce; the dim spring at 0.5 behaves the same, more mildly.
    val scale by animateFloatAsState(
        if (pressed) scaleDown else 1f, spring(0.42f, 820f), label = "pressScale",
    )
    val dim by animateFloatAsState(if (pressed) 0.72f else 1f, spring(0.5f, 900f), label = "pressDim")
    // scale and dim are read inside the graphicsLayer block, so each animation frame updates the
    // layer without recomposing.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale; alpha = dim }
        .clickable(interactionSource = src, indication = null) {
            // The haptic tick plays before onClick runs.
            if (haptic) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onClick()
        }
}

// ─── Glass card: spring-scale press + breathing float ───────────────────────
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Pressing shrinks the card to 97.4% through the shared interaction source, while
    // combinedClickable tells a tap from a long press.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.974f else 1f,
        spring(0.55f, 720f), label = "scale",
    )
    // Gentle breathing float — each card very subtly hovers.
    val bob = rememberInfiniteTransition(label = "float").animateFloat(
        -2.2f, 2.2f,
        infiniteRepeatable(tween(4600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bob",
    )
    val view = LocalView.current
    // Order matters: the layer scales and bobs everything after it by ±2.2 px, clip rounds the
    // background to 30 dp corners, and padding comes after combinedClickable so the padded area is
    // clickable. Both handlers are attached even when their callbacks are null, so taps are still
    // taken and give haptic feedback.
    Column(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale; translationY = bob.value }
            .clip(RoundedCornerShape(30.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0x1FFFFFFF), Color(0x08FFFFFF)),
                ),
            )
            .combinedClickable(
                interactionSource = src, indication = null,
                onLongClick = {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onLongClick?.invoke()
                },
                onClick = {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick?.invoke()
                },
            )
            .padding(horizontal = 22.dp, vertical = 19.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) { content() }
}

// ─── Pill button ────────────────────────────────────────────────────────────
@Composable
fun WjPill(text: String, modifier: Modifier = Modifier, primary: Boolean = false, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Same press pattern as wjPress, but it scales to 94% with no dim.
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, spring(0.5f, 800f), label = "pill")
    val view = LocalView.current
    // primary gets a translucent cyan-to-gold gradient, otherwise a faint white one; the label is
    // full ink only when primary.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CircleShape)
            .background(
                if (primary) Brush.horizontalGradient(
                    listOf(Wj.cyan.copy(alpha = 0.34f), Wj.gold.copy(alpha = 0.26f)),
                )
                else Brush.horizontalGradient(listOf(Color(0x2CFFFFFF), Color(0x16FFFFFF))),
            )
            .clickable(interactionSource = src, indication = null) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); onClick()
            }
            .padding(horizontal = 24.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = if (primary) Wj.ink else Wj.ink.copy(alpha = 0.88f),
            fontSize = 14.sp, fontWeight = FontWeight.Light, letterSpacing = 1.sp,
        )
    }
}

// ─── Custom geometric icons ─────────────────────────────────────────────────
@Composable
fun WjIconView(icon: WjIcon, tint: Color = Wj.ink, size: Dp = 18.dp) {
    // Every coordinate is a fraction of the canvas width or height and the stroke is 9% of the
    // width, so an icon scales with size; at the default 18 dp the stroke is about 1.6 dp.
    Canvas(Modifier.size(size)) {
        val w = this.size.width; val h = this.size.height
        val stroke = w * 0.09f
        when (icon) {
            WjIcon.Plus -> { drawLine(tint, Offset(w * .5f, h * .2f), Offset(w * .5f, h * .8f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .2f, h * .5f), Offset(w * .8f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round) }
            // Two hands leave the centre: one straight up to 28% of the height, one toward the
            // lower right.
            WjIcon.Clock -> { drawCircle(tint, radius = w * .36f, style = Stroke(stroke)); drawLine(tint, Offset(w * .5f, h * .5f), Offset(w * .5f, h * .28f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .5f, h * .5f), Offset(w * .66f, h * .58f), strokeWidth = stroke, cap = StrokeCap.Round) }
            WjIcon.Check -> { drawLine(tint, Offset(w * .2f, h * .52f), Offset(w * .44f, h * .74f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .44f, h * .74f), Offset(w * .82f, h * .26f), strokeWidth = stroke, cap = StrokeCap.Round) }
            // A 280° arc drawn clockwise from 40° leaves an 80° gap centred on the right, which
            // forms the crescent.
            WjIcon.Moon -> drawArc(tint, startAngle = 40f, sweepAngle = 280f, useCenter = false, topLeft = Offset(w * .14f, h * .14f), size = Size(w * .72f, h * .72f), style = Stroke(stroke, cap = StrokeCap.Round))
            // The 240° arc from 150° leaves its gap at the bottom, where two joined lines form a
            // tail at the lower left.
            WjIcon.Chat -> { drawArc(tint, startAngle = 150f, sweepAngle = 240f, useCenter = false, topLeft = Offset(w * .12f, h * .14f), size = Size(w * .76f, h * .64f), style = Stroke(stroke, cap = StrokeCap.Round)); drawLine(tint, Offset(w * .30f, h * .72f), Offset(w * .24f, h * .88f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .24f, h * .88f), Offset(w * .44f, h * .78f), strokeWidth = stroke, cap = StrokeCap.Round) }
            // Two concentric outlines, the outer one at 80% of the stroke.
            WjIcon.Gear -> { drawCircle(tint, radius = w * .15f, style = Stroke(stroke)); drawCircle(tint, radius = w * .34f, style = Stroke(stroke * .8f)) }
            WjIcon.Close -> { drawLine(tint, Offset(w * .26f, h * .26f), Offset(w * .74f, h * .74f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .74f, h * .26f), Offset(w * .26f, h * .74f), strokeWidth = stroke, cap = StrokeCap.Round) }
            // A horizontal shaft with two strokes meeting at its right tip; Back mirrors it to the
            // left.
            WjIcon.Send -> { drawLine(tint, Offset(w * .2f, h * .5f), Offset(w * .8f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .58f, h * .28f), Offset(w * .82f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .58f, h * .72f), Offset(w * .82f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round) }
            WjIcon.Back -> { drawLine(tint, Offset(w * .8f, h * .5f), Offset(w * .2f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .44f, h * .28f), Offset(w * .2f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .44f, h * .72f), Offset(w * .2f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round) }
            // Three bars at 30%, 50% and 70% of the height.
            WjIcon.Menu -> { for (i in 0 until 3) { val y = h * (.3f + i * .2f); drawLine(tint, Offset(w * .2f, y), Offset(w * .8f, y), strokeWidth = stroke, cap = StrokeCap.Round) } }
            // A rounded frame, a small filled dot near the top left and a three-segment zigzag
            // line inside.
            WjIcon.Image -> { drawRoundRect(tint, topLeft = Offset(w * .16f, h * .2f), size = Size(w * .68f, h * .6f), cornerRadius = CornerRadius(w * .1f, w * .1f), style = Stroke(stroke)); drawCircle(tint, radius = w * .055f, center = Offset(w * .34f, h * .36f)); drawLine(tint, Offset(w * .24f, h * .7f), Offset(w * .44f, h * .5f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .44f, h * .5f), Offset(w * .6f, h * .66f), strokeWidth = stroke, cap = StrokeCap.Round); drawLine(tint, Offset(w * .6f, h * .66f), Offset(w * .7f, h * .58f), strokeWidth = stroke, cap = StrokeCap.Round) }
            // History, Note and Mic are placeholders: one solid shape each, told apart by form.
            WjIcon.History -> drawCircle(tint, radius = w * .32f)
            WjIcon.Note -> drawRoundRect(tint, topLeft = Offset(w * .2f, h * .2f), size = Size(w * .6f, h * .6f), cornerRadius = CornerRadius(w * .12f, w * .12f))
            WjIcon.Mic -> drawRoundRect(tint, topLeft = Offset(w * .34f, h * .14f), size = Size(w * .32f, h * .72f), cornerRadius = CornerRadius(w * .16f, w * .16f))
        }
    }
}

// ─── Toggle (Wanji cyan switch) ─────────────────────────────────────────────
@Composable
fun WjSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // prog eases between 0 and 1; damping 0.72 lets it overshoot slightly, so the thumb nudges
    // past its end before settling.
    val prog by animateFloatAsState(
        if (checked) 1f else 0f, spring(0.72f, 640f), label = "switch",
    )
    val view = LocalView.current
    val src = remember { MutableInteractionSource() }
    // The 46 × 26 dp track minus 3 dp padding leaves 40 × 20 dp, so the 20 dp thumb travels
    // exactly 20 dp from start to end.
    Box(
        Modifier.size(46.dp, 26.dp).clip(CircleShape)
            .background(if (checked) Wj.cyan.copy(alpha = .26f) else Color(0x18FFFFFF))
            .clickable(interactionSource = src, indication = null) {
                // The switch keeps no state: it reports !checked and moves only once the caller
                // passes the new value back in.
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); onChange(!checked)
            }.padding(3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Thumb alpha runs from 0.55 to 1 with prog, while the thumb and track colours switch at
        // once on checked.
        Box(
            Modifier.size(20.dp).graphicsLayer { translationX = prog * 20.dp.toPx(); alpha = 0.55f + prog * 0.45f }
                .clip(CircleShape).background(if (checked) Wj.cyan else Wj.dim),
        )
    }
}

// ─── Breathing ring ─────────────────────────────────────────────────────────
@Composable
fun BreathingOrb(modifier: Modifier = Modifier, tint: Color = Wj.cyan) {
    val a = rememberInfiniteTransition(label = "orb")
    // p breathes 0 → 1 → 0 over 3.2 s each way, scaling every ring between 94% and 106%.
    val p by a.animateFloat(0f, 1f, infiniteRepeatable(tween(3200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "p")
    Canvas(modifier) {
        // base is 30% of the smaller side; on a 100 px canvas at p = 0 the rings have radii 28.2,
        // 36.7 and 45.1 px.
        val base = size.minDimension * 0.3f
        repeat(3) { i ->
            val r = base * (1f + i * 0.3f) * (0.94f + p * 0.12f)
            // Outer rings are fainter: alpha 0.10, 0.078 and 0.056.
            drawCircle(tint.copy(alpha = 0.10f - i * 0.022f), radius = r, style = Stroke(1.4f))
        }
        // A radial glow of radius 0.9 base brightens from 22% to 32% alpha with p; a solid dot of
        // 0.1 base marks the centre.
        drawCircle(Brush.radialGradient(listOf(tint.copy(alpha = 0.22f + p * 0.1f), Color.Transparent), center, base * 0.9f), radius = base * 0.9f, center = center)
        drawCircle(tint.copy(alpha = 0.55f), radius = base * 0.10f, center = center)
    }
}

// ─── Logo: an open ring with an orbiting node and a pulsing centre dot ──────
@Composable
fun WjLogo(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    val a = rememberInfiniteTransition(label = "logo")
    // ang turns 0 to 360° linearly every 9 s; pulse swings 0.6 to 1 over 2.4 s each way.
    val ang by a.animateFloat(0f, 360f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "a")
    val pulse by a.animateFloat(0.6f, 1f, infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse")
    // With onClick the canvas gets wjPress's spring scale, dim and haptic tick; without it no
    // click handling is attached.
    Canvas(if (onClick != null) modifier.wjPress { onClick() } else modifier) {
        val r = size.minDimension * 0.34f
        val c = Wj.ink.copy(alpha = 0.9f)
        // The 310° arc from 20° leaves a 50° gap on the right, between 330° and 20°; the stroke is
        // 7.5% of the smaller side.
        drawArc(c, startAngle = 20f, sweepAngle = 310f, useCenter = false,
            topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
            style = Stroke(size.minDimension * 0.075f, cap = StrokeCap.Round))
        val rad = Math.toRadians(ang.toDouble())
        // With screen y growing downward, cos and sin move the node clockwise from the right like
        // drawArc's angles, so it rides the ring at radius r and crosses the gap once per turn.
        val nx = center.x + (r * cos(rad)).toFloat(); val ny = center.y + (r * sin(rad)).toFloat()
        drawCircle(Wj.cyan, radius = size.minDimension * 0.10f, center = Offset(nx, ny))
        // Centre dot alpha runs from 0.312 to 0.40 as pulse goes from 0.6 to 1.
        drawCircle(Wj.ink.copy(alpha = 0.18f + pulse * 0.22f), radius = size.minDimension * 0.045f, center = center)
    }
}
