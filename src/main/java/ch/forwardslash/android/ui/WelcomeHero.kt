/*
 * Draws an animated banner: a black rounded box with seven wavy diagonal lines, travelling dots,
 * corner marks and a slash glyph. WelcomeHero keeps two values in remembered Compose state, phase
 * and intro. A frame loop advances them only while the lifecycle is resumed, the box overlaps the
 * window, the user has not paused and the animator duration scale from systemScale is positive.
 * The Canvas reads both values on each draw and passes them to drawWelcomeField and welcomeSlash.
 * The scale is re-read on every lifecycle event and whenever the global setting changes.
 */
package ch.forwardslash.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.sin
import kotlinx.coroutines.isActive

@Composable
fun WelcomeHero(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds 0 when animation is off, otherwise a scale from 0.1 to 10 that divides each frame
    // delta, so a scale of 2 halves the speed of motion.
    val systemScale = remember { mutableFloatStateOf(systemScale(context)) }
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val isOnScreen = remember { mutableStateOf(false) }
    val userPaused = remember { mutableStateOf(false) }
    // Phase wraps within 0 to 1 and moves both the wave sine and the dot positions; it starts at
    // 0.32 rather than 0.
    val phase = remember { mutableFloatStateOf(0.32f) }
    // If animation is already off at first composition, intro starts at its end value and no intro
    // sequence runs.
    val intro = remember { mutableFloatStateOf(if (systemScale.floatValue == 0f) 1f else 0f) }

    DisposableEffect(lifecycleOwner, context) {
        // Re-reading the scale on every lifecycle event catches a setting that changed while the
        // screen was not observing.
        val lifecycleObserver = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            systemScale.floatValue = systemScale(context)
        }
        // Passing a main-looper Handler makes onChange run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val settingsObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                systemScale.floatValue = systemScale(context)
            }
        }
        // Lets onDispose unregister only an observer that was actually registered.
        var scaleObserverRegistered = false
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        try {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                settingsObserver
            )
            scaleObserverRegistered = true
        } catch (_: SecurityException) {
            // The settings observer stays unregistered when the setting is not accessible.
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            if (scaleObserverRegistered) {
                context.contentResolver.unregisterContentObserver(settingsObserver)
            }
        }
    }

    // A change in any key cancels the running loop and starts a new one; phase and intro live in
    // remembered state, so motion resumes from where it stopped.
    LaunchedEffect(isResumed.value, isOnScreen.value, userPaused.value, systemScale.floatValue) {
        // Pausing or disabling animation jumps intro to its end but leaves phase frozen at its
        // current value.
        if (systemScale.floatValue <= 0f || userPaused.value) {
            intro.floatValue = 1f
            return@LaunchedEffect
        }
        // Returns without touching state, so the last frame stays on screen.
        if (!isResumed.value || !isOnScreen.value) return@LaunchedEffect
        var previousFrame = 0L
        while (isActive) {
            withFrameNanos { frameNanos ->
                if (previousFrame == 0L) {
                    previousFrame = frameNanos
                    return@withFrameNanos
                }
                val elapsedNanos = frameNanos - previousFrame
                // previousFrame advances only when an update happens, so short gaps add up. With
                // 16.7 ms frames, every second frame updates with about 33 ms elapsed.
                if (elapsedNanos >= 30_000_000L) {
                    // Capped at 50 ms so a stall cannot cause a jump. At scale 1, 33 ms gives
                    // phase +0.0014, which is a full cycle in 24 s, and intro reaches 1 after 0.9
                    // s. At scale 0.5 both advance twice as fast.
                    val deltaSeconds = (elapsedNanos / 1_000_000_000f)
                        .coerceAtMost(0.05f) / systemScale.floatValue
                    previousFrame = frameNanos
                    phase.floatValue = (phase.floatValue + deltaSeconds / 24f) % 1f
                    intro.floatValue = (intro.floatValue + deltaSeconds / 0.9f).coerceAtMost(1f)
                }
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(148.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color.Black)
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(24.dp))
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Window bounds come from the root view size in pixels, the same space that
                // boundsInWindow uses.
                val windowBounds = Rect(
                    left = 0f,
                    top = 0f,
                    right = view.rootView.width.toFloat(),
                    bottom = view.rootView.height.toFloat()
                )
                // Zero-size bounds, or bounds entirely outside the window, count as off-screen and
                // stop the frame loop.
                isOnScreen.value = bounds.width > 0f &&
                    bounds.height > 0f &&
                    bounds.overlaps(windowBounds)
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clearAndSetSemantics { }
        ) {
            drawWelcomeField(phase.floatValue, intro.floatValue)

            // The slash ignores intro below 0.15 and maps 0.15 to 1 onto 0 to 1. With intro 0.575,
            // progress is 0.5, easedIntro is 0.875 and lift is 1 dp. With intro 1, easedIntro is
            // 1, so alpha is 1 and lift is 0 dp.
            val introProgress = ((intro.floatValue - 0.15f) / 0.85f).coerceIn(0f, 1f)
            val easedIntro = 1f - (1f - introProgress) * (1f - introProgress) * (1f - introProgress)
            val lift = (1f - easedIntro) * 8.dp.toPx()
            // A faint copy of the slash 36 dp to the left, at no more than 4.5 % of easedIntro's
            // opacity.
            drawPath(
                path = welcomeSlash(size = size, shift = -36.dp.toPx(), lift = lift),
                color = Color.White.copy(alpha = easedIntro * 0.045f)
            )
            drawPath(
                path = welcomeSlash(size = size, shift = 0f, lift = lift),
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = easedIntro),
                        Color.White.copy(alpha = easedIntro * 0.68f),
                    ),
                    start = Offset.Zero.copy(y = 20.dp.toPx()),
                    end = Offset.Zero.copy(y = size.height),
                )
            )
        }

        // The toggle appears only when animation is possible, since at scale 0 nothing moves.
        if (systemScale.floatValue > 0f) {
            IconButton(
                onClick = { userPaused.value = !userPaused.value },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(44.dp)
                    .background(Color.Black.copy(alpha = 0.50f), CircleShape)
            ) {
                Icon(
                    imageVector = if (userPaused.value) Icons.Default.PlayArrow else Icons.Default.Pause,
                    contentDescription = if (userPaused.value) "Play animation" else "Pause animation",
                    modifier = Modifier.size(15.dp),
                    tint = Color.White.copy(alpha = 0.80f)
                )
            }
        }
    }
}

/**
 * Returns 0 when animators are disabled globally or the setting is not finite or not positive. It
 * returns 1 when the setting cannot be read, and clamps other values to 0.1 to 10.
 */
private fun systemScale(context: Context): Float =
    if (!ValueAnimator.areAnimatorsEnabled()) {
        0f
    } else {
        val scale = try {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (_: SecurityException) {
            1f
        }
        if (scale.isFinite() && scale > 0f) scale.coerceIn(0.1f, 10f) else 0f
    }

/**
 * Builds a parallelogram. Its top edge runs from 58 % to 66 % of width at 16 % of height, and its
 * bottom edge from 39 % to 47 % at 85 %. Shift moves it horizontally and a positive lift moves it
 * down.
 */
private fun welcomeSlash(size: Size, shift: Float, lift: Float): Path {
    val path = Path()
    path.moveTo(size.width * 0.58f + shift, size.height * 0.16f + lift)
    path.lineTo(size.width * 0.66f + shift, size.height * 0.16f + lift)
    path.lineTo(size.width * 0.47f + shift, size.height * 0.85f + lift)
    path.lineTo(size.width * 0.39f + shift, size.height * 0.85f + lift)
    path.close()
    return path
}

private fun DrawScope.drawWelcomeField(phase: Float, intro: Float) {
    // The field reaches full opacity at intro of about 0.67, well before the intro ends.
    val fade = (intro * 1.5f).coerceAtMost(1f)
    // Maps progress 0 to 1 from (−8 %, 120 %) to (110 %, −20 %) of the size, so each line crosses
    // the box and overshoots it. Each index is offset by 5.2 % of height around index 3, and a
    // ±5.5 % sine moves with phase.
    fun point(progress: Float, itemIndex: Int): Offset {
        val sweep = sin((progress * Math.PI.toFloat() * 2f) + itemIndex * 0.7f + phase * Math.PI.toFloat() * 2f)
        val x = size.width * (-0.08f + progress * 1.18f)
        val y = size.height * (1.20f - progress * 1.40f + (itemIndex - 3) * 0.052f + sweep * 0.055f)
        return Offset(x, y)
    }

    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(Color.White.copy(alpha = 0.12f * fade), Color.Transparent),
            center = Offset(size.width * 0.54f, size.height * 0.52f),
            radius = size.height * 0.95f,
        )
    )

    // Each of the seven lines is a 41-point polyline sampled at progress steps of 1/40.
    repeat(7) { index ->
        val path = Path()
        repeat(41) { sample ->
            val progress = sample / 40f
            val point = point(progress, index)
            if (sample == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        // The middle line, index 3, is brighter and thicker. The others cycle through alphas 0.08,
        // 0.105 and 0.13 by index % 3.
        val accent = index == 3
        drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = (if (accent) 0.25f else 0.08f + (index % 3) * 0.025f) * fade),
                    Color.Transparent,
                ),
                start = Offset(0f, size.height),
                end = Offset(size.width, 0f),
            ),
            style = Stroke(
                width = (if (accent) 1.3f else 0.65f).dp.toPx(),
                cap = StrokeCap.Round
            )
        )
    }

    // The 28 dots are spaced 1/28 apart, shifted by phase, and each rides line pixel % 7. Every
    // fifth dot is larger and brighter.
    repeat(28) { pixel ->
        val progress = ((pixel / 28f) + phase) % 1f
        // Brightness is 0 at either end of a line and peaks mid-way. With phase 0, dot 14 sits at
        // progress 0.5 and reaches alpha 0.25 × fade.
        val twinkle = sin(progress * Math.PI.toFloat())
        val alpha = twinkle * (if (pixel % 5 == 0) 0.60f else 0.25f) * fade
        drawCircle(
            color = Color.White.copy(alpha = alpha.coerceIn(0f, 1f)),
            radius = (if (pixel % 5 == 0) 1.5f else 0.75f).dp.toPx(),
            center = point(progress, pixel % 7)
        )
    }

    // Draws an L-shaped corner mark at top left, 26 dp wide and 9 dp tall, and a single 26 dp
    // horizontal mark at bottom right.
    val frame = Color.White.copy(alpha = 0.30f * fade)
    drawLine(frame, Offset(22.dp.toPx(), 22.dp.toPx()), Offset(48.dp.toPx(), 22.dp.toPx()), strokeWidth = 1.dp.toPx())
    drawLine(frame, Offset(22.dp.toPx(), 22.dp.toPx()), Offset(22.dp.toPx(), 31.dp.toPx()), strokeWidth = 1.dp.toPx())
    drawLine(
        frame,
        Offset(size.width - 22.dp.toPx(), size.height - 22.dp.toPx()),
        Offset(size.width - 48.dp.toPx(), size.height - 22.dp.toPx()),
        strokeWidth = 1.dp.toPx()
    )
}
