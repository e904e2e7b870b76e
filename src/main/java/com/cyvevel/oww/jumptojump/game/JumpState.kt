/*
 * Mutable state of one jump round: platforms, player position, score, phase, flight endpoints and
 * camera. Getters find the current and next platform by index and derive a flight arc height from
 * flight time.
 */
package com.cyvevel.oww.jumptojump.game

import kotlin.math.PI
import kotlin.math.sin

data class JumpState(
    val platforms: MutableList<JumpPlatform>,
    var playerX: Float,
    var playerY: Float,
    var score: Int,
    var bestScore: Int,
    val difficulty: Int,
    val startTime: Long,
    val seed: Long,
    var currentIndex: Int = 0,
    var combo: Int = 0,
    // JumpEngine.READY, CHARGING, FLYING, FALLING or OVER
    var phase: Int = JumpEngine.READY,
    var chargeSeconds: Float = 0f,
    var flightTime: Float = 0f,
    var flightDuration: Float = 0.65f,
    var fromX: Float = playerX,
    var fromY: Float = playerY,
    var toX: Float = playerX,
    var toY: Float = playerY,
    var cameraX: Float = playerX,
    var cameraY: Float = playerY,
    var lastAward: Int = 0,
    var historyRecorded: Boolean = false
) {
    /**
     * Matches by platform index rather than list position; first throws NoSuchElementException if
     * no platform has currentIndex.
     */
    val current: JumpPlatform
        get() = platforms.first { it.index == currentIndex }

    /**
     * Likewise needs a platform whose index is currentIndex + 1.
     */
    val target: JumpPlatform
        get() = platforms.first { it.index == currentIndex + 1 }

    val onGround: Boolean
        get() = phase == JumpEngine.READY || phase == JumpEngine.CHARGING

    val airborneHeight: Float
        get() = if (phase == JumpEngine.FLYING) {
            // Half-sine arc over the flight; at halfway, 0.5 gives sin(π/2) = 1, so the height is
            // 0.95, and it is 0 at both ends.
            sin((flightTime / flightDuration).coerceIn(0f, 1f) * PI).toFloat() * 0.95f
        } else 0f

    val isCompleted: Boolean
        get() = false

    val isGameOver: Boolean
        get() = phase == JumpEngine.OVER
}
