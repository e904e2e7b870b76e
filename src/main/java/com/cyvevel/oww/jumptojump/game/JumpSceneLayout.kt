/*
 * Fits the jump scene to the screen. worldBounds projects both platforms and the player's jump arc
 * into isometric screen-space extents. playArea picks the pixel rectangle to fill for the
 * orientation. fit chooses one scale that keeps those extents inside that rectangle without
 * passing a size cap. The returned pose maps world points so the bounds' center lands on the play
 * area's center.
 */
package com.cyvevel.oww.jumptojump.game

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal object JumpSceneLayout {
    const val ART_SCALE = 0.75f
    const val ARC_HEIGHT = 0.55f

    fun fit(
        state: JumpState,
        width: Int,
        height: Int,
        landscape: Boolean,
    ): JumpScenePose {
        val play = playArea(width, height, landscape)
        val bounds = worldBounds(state)
        // Caps the scale at a share of the shorter screen side; e.g. 1080x1920 gives
        // 1080*0.48*0.75 = 388.8.
        val screenScale = min(width, height) * 0.480f * ART_SCALE
        val widthScale = (play.right - play.left) /
            (bounds.right - bounds.left).coerceAtLeast(0.01f)
        val heightScale = (play.bottom - play.top) /
            (bounds.bottom - bounds.top).coerceAtLeast(0.01f)
        // Taking the smallest scale keeps both axes inside the play area.
        val unit = min(screenScale, min(widthScale, heightScale))
        return JumpScenePose(
            unit = unit,
            centerX = (bounds.left + bounds.right) / 2f,
            centerY = (bounds.top + bounds.bottom) / 2f,
            screenX = (play.left + play.right) / 2f,
            screenY = (play.top + play.bottom) / 2f,
        )
    }

    /**
     * Landscape centers a box sized from the shorter side, reaching further below center (0.31)
     * than above (0.20); portrait uses fixed fractions of width and height.
     */
    fun playArea(width: Int, height: Int, landscape: Boolean): JumpSceneBounds = if (landscape) {
        val side = min(width, height).toFloat()
        val centerX = width / 2f
        val centerY = height / 2f
        JumpSceneBounds(
            left = centerX - side * 0.38f,
            top = centerY - side * 0.20f,
            right = centerX + side * 0.38f,
            bottom = centerY + side * 0.31f,
        )
    } else {
        JumpSceneBounds(
            left = width * 0.045f,
            top = height * 0.28f,
            right = width * 0.955f,
            bottom = height * 0.88f,
        )
    }

    fun worldBounds(state: JumpState): JumpSceneBounds {
        // Infinite seeds let the first included box set every edge.
        var left = Float.POSITIVE_INFINITY
        var top = Float.POSITIVE_INFINITY
        var right = Float.NEGATIVE_INFINITY
        var bottom = Float.NEGATIVE_INFINITY

        fun includeWorldBounds(
            x: Float,
            y: Float,
            extentX: Float,
            extentBelow: Float,
            extentAbove: Float,
        ) {
            // Same isometric projection as JumpScenePose.point, so the bounds and drawing agree.
            val screenX = (x - y) * 0.820f
            val screenY = -(x + y) * 0.430f
            left = min(left, screenX - extentX)
            right = max(right, screenX + extentX)
            top = min(top, screenY - extentBelow)
            bottom = max(bottom, screenY + extentAbove)
        }

        listOf(state.current, state.target).forEach { platform ->
            val halfWidth = platform.radius *
                if (platform.round) 1.159655f else 1.640000f
            val halfDepth = platform.radius *
                if (platform.round) 0.608112f else 0.860000f
            includeWorldBounds(
                x = platform.x,
                y = platform.y,
                extentX = halfWidth + 0.080f,
                extentBelow = halfDepth + 0.060f,
                extentAbove = halfDepth + 0.320f,
            )
        }

        // While FLYING the player is mid-jump, so the stored jump endpoints define the arc.
        val arcing = state.phase == JumpEngine.FLYING
        // Outside FLYING, the arc runs from the player to the target.
        val startX = if (arcing) state.fromX else state.playerX
        val startY = if (arcing) state.fromY else state.playerY
        val endX = if (arcing) state.toX else state.target.x
        val endY = if (arcing) state.toY else state.target.y
        // Samples 41 points at progress 0, 1/40, ..., 1. At 0.5, arc = 0.55, so extentBelow = 1.13
        // and extentAbove = -0.45, shifting the player box by the arc height.
        repeat(41) { index ->
            val progress = index / 40f
            val arc = sin(progress * PI).toFloat() * ARC_HEIGHT
            includeWorldBounds(
                x = startX + (endX - startX) * progress,
                y = startY + (endY - startY) * progress,
                extentX = 0.320f,
                extentBelow = arc + 0.580f,
                extentAbove = 0.100f - arc,
            )
        }

        return JumpSceneBounds(left, top, right, bottom)
    }
}
