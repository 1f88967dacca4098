/*
 * Draws a pill-shaped progress bar whose fill eases toward the requested fraction and carries a
 * looping highlight. A frame-driven effect writes a 0 to 1 phase into remembered state, which is
 * then read during composition. The Canvas draws the full-width track first, then clips to the
 * filled pill. Inside that clip it layers a horizontal gradient, a vertical gloss and two shimmer
 * gradients positioned by the phase. The clip is pushed and popped around these layers so the
 * track and later drawing stay unclipped.
 */
package com.valbero.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valbero.app.ui.theme.AccentCyan
import com.valbero.app.ui.theme.AccentViolet
import com.valbero.app.ui.theme.XBlue

/** One full traversal of the shimmer highlight, in nanoseconds (~1.6 s). */
private val ShimmerPeriodNanos = 1_600_000_000L

/**
 * The colours are spread from x=0 to the current fill edge, so the whole gradient shows even at
 * low progress.
 */
private val ProgressGradient = listOf(XBlue, AccentCyan, AccentViolet)

/**
 * Pill-shaped download progress bar. The filled portion carries a blue→cyan→violet
 * gradient, a soft top-lit gloss, and a shimmering highlight sweeping across it.
 */
@Composable
fun DownloadProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    trackColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f),
) {
    // Out-of-range input is clamped first, so 1.3 animates to 1 and -0.2 animates to 0, each over
    // 400 ms.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(400),
        label = "downloadProgress",
    )

    // Continuous 0→1 sweep position of the shimmer highlight, driven by frames.
    val shimmerPhase = remember { mutableFloatStateOf(0f) }
    // The Unit key starts the loop once per composition entry, and it runs until the composable
    // leaves.
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes time zero, so the sweep always starts from the left
        // edge.
        val origin = withFrameNanos { it }
        while (true) {
            // Elapsed time wraps at the period. For example, 2.0 s elapsed leaves 0.4 s, giving a
            // phase of 0.25.
            withFrameNanos { now ->
                shimmerPhase.floatValue = ((now - origin) % ShimmerPeriodNanos).toFloat() /
                    ShimmerPeriodNanos
            }
        }
    }
    // Reading the state here ties composition to it, so every frame's write leads to a redraw with
    // the new phase.
    val shimmer = shimmerPhase.floatValue

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
    ) {
        val h = size.height
        // Half the height makes the corners fully round.
        val pillRadius = h / 2f

        // Track (unfilled remainder).
        drawRoundRect(
            color = trackColor,
            topLeft = Offset.Zero,
            size = Size(size.width, h),
            cornerRadius = CornerRadius(pillRadius, pillRadius),
        )

        val filledWidth = size.width * animatedProgress
        // At zero fill only the track is drawn, and no clip is set up.
        if (filledWidth <= 0f) return@Canvas

        // Clip to the fill's own pill shape so every layer stays inside the bar.
        val fillClip = Path().apply {
            // The radius is capped at half the fill width so a sliver stays valid. A 4 px wide, 6
            // px tall fill gets radius 2, not 3.
            addRoundRect(
                RoundRect(
                    0f, 0f, filledWidth, h,
                    CornerRadius(minOf(pillRadius, filledWidth / 2f), minOf(pillRadius, filledWidth / 2f)),
                ),
            )
        }

        // Every later layer is a plain rectangle, so this clip alone gives the fill its rounded
        // ends. clipPath restores the canvas after the block, even if drawing throws.
        clipPath(fillClip) {
            // Gradient fill.
            drawRect(
                brush = Brush.horizontalGradient(ProgressGradient, startX = 0f, endX = filledWidth),
                topLeft = Offset.Zero,
                size = Size(filledWidth, h),
            )

            // Top-lit glossy ramp.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.30f),
                        Color.Transparent,
                    ),
                    startY = 0f,
                    endY = h * 0.62f,
                ),
                topLeft = Offset.Zero,
                size = Size(filledWidth, h),
            )

            // Shimmer sweep gliding left→right.
            val sweepHalf = size.width * 0.24f
            // This is the half-width of the bright core, 5.5% of the bar, against 24% for the
            // halo.
            val tail = size.width * 0.055f
            // The centre travels from -sweepHalf to width+sweepHalf, so the halo enters and leaves
            // fully off-bar. For a 200 px bar it goes from -48 to 248, reaching 100 at phase 0.5.
            val center = -sweepHalf + (size.width + 2f * sweepHalf) * shimmer
            // Soft wide halo
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.30f),
                        Color.Transparent,
                    ),
                    startX = center - sweepHalf,
                    endX = center + sweepHalf,
                ),
                topLeft = Offset.Zero,
                size = Size(filledWidth, h),
            )
            // Bright narrow core
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.95f),
                        Color.Transparent,
                    ),
                    startX = center - tail,
                    endX = center + tail,
                ),
                topLeft = Offset.Zero,
                size = Size(filledWidth, h),
            )
        }
    }
}
