/*
 * Runs a jump game on a mutable JumpState. A press starts charging, advance grows the charge each
 * frame, and release turns it into a straight flight toward the target platform's centre, with a
 * length that depends on the charge. Landing either scores on the target, keeps the player on the
 * current platform, or starts a fall that ends the game. Each landing on the target appends a
 * platform built from the seed and the index. Game state, best score, privacy choice and history
 * share one SharedPreferences file, with the state stored as a pipe-separated line that
 * decodeState validates.
 */
package com.cyvevel.oww.jumptojump.game

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object JumpEngine {
    const val MODE_EASY = 0
    const val MODE_CHALLENGE = 1
    const val MODE_EXTREME = 2
    val MODE_LABELS = arrayOf("轻松", "挑战", "极限")

    /**
     * decodeState accepts only phases 0..4, so phases must stay a contiguous range or that check
     * must change.
     */
    const val READY = 0
    const val CHARGING = 1
    const val FLYING = 2
    const val FALLING = 3
    const val OVER = 4

    /**
     * Upper limit on charge seconds; a full charge gives a jump of 0.25 + 1.45 * 1.5 = 2.425
     * units.
     */
    const val MAX_CHARGE = 1.5f

    private const val PREFS = "oww_jump_preferences"
    private const val STATE_KEY = "classic_state_v2"

    fun loadGame(context: Context): JumpState {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A save that fails decoding is ignored, and a fresh challenge game starts that keeps only
        // the stored best score.
        prefs.getString(STATE_KEY, null)?.let { saved ->
            decodeState(saved)?.let { return it }
        }
        return create(
            difficulty = MODE_CHALLENGE,
            seed = System.nanoTime(),
            best = prefs.getInt("best", 0),
        )
    }

    /**
     * The best score is stored as the larger of bestScore and score, so a score that bestScore
     * does not yet include still counts.
     */
    fun saveGame(context: Context, state: JumpState) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(STATE_KEY, encodeState(state))
            .putInt("best", max(state.bestScore, state.score))
            .apply()
    }

    fun newGame(context: Context, difficulty: Int): JumpState {
        val state = create(
            difficulty = difficulty,
            seed = System.nanoTime(),
            best = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("best", 0),
        )
        // Saving at once replaces the previous game's stored state, even if the caller never
        // saves.
        saveGame(context, state)
        return state
    }

    fun create(difficulty: Int, seed: Long, best: Int = 0, startTime: Long = System.currentTimeMillis()): JumpState {
        val safeDifficulty = difficulty.coerceIn(MODE_EASY, MODE_EXTREME)
        // The start platform sits at the origin with index 0 and a radius of 0.36, larger than any
        // generated radius.
        val origin = JumpPlatform(0f, 0f, 0.36f, false, 0)
        val secondPlatform = nextPlatform(origin, safeDifficulty, seed)
        // The camera starts midway between the two platforms, the same point advance eases toward.
        return JumpState(
            platforms = mutableListOf(origin, secondPlatform),
            playerX = 0f,
            playerY = 0f,
            score = 0,
            bestScore = best,
            difficulty = safeDifficulty,
            startTime = startTime,
            seed = seed,
            cameraX = secondPlatform.x / 2f,
            cameraY = secondPlatform.y / 2f,
        )
    }

    fun isPrivacyAgreed(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("privacy_agreed", false)
    }

    fun setPrivacyAgreed(context: Context, agreed: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", agreed).apply()
    }

    fun distanceForCharge(charge: Float): Float {
        // The mapping is linear and has a floor: zero charge still jumps 0.25 units, and one
        // second jumps 1.7.
        return 0.25f + 1.45f * charge.coerceIn(0f, MAX_CHARGE)
    }

    fun beginCharge(state: JumpState) {
        if (state.phase != READY) return
        state.phase = CHARGING
        state.chargeSeconds = 0f
        state.lastAward = 0
    }

    fun releaseCharge(state: JumpState) {
        if (state.phase != CHARGING) return
        // The direction always points at the target centre and only the length depends on charge,
        // so a jump can miss only by being too short or too long.
        val dx = state.target.x - state.playerX
        val dy = state.target.y - state.playerY
        var length = hypot(dx, dy)
        // This floor prevents a division by zero when the player already stands on the target
        // centre.
        if (length < 0.001f) length = 0.001f
        val distance = distanceForCharge(state.chargeSeconds)
        val ux = dx / length
        val uy = dy / length
        state.fromX = state.playerX
        state.fromY = state.playerY
        state.toX = state.playerX + ux * distance
        state.toY = state.playerY + uy * distance
        // Longer jumps last longer: a distance of 1.7 gives a flight of 0.58 + 0.153 = 0.733 s.
        state.flightDuration = 0.58f + distance * 0.09f
        state.flightTime = 0f
        state.phase = FLYING
    }

    fun cancelCharge(state: JumpState) {
        if (state.phase != CHARGING) return
        state.phase = READY
        state.chargeSeconds = 0f
    }

    fun advance(state: JumpState, deltaSeconds: Float) {
        if (state.isGameOver) return
        // Each step is capped at 0.05 s, so a long frame gap slows the game down instead of
        // skipping part of a flight.
        val dt = deltaSeconds.coerceIn(0f, 0.05f)
        if (state.phase == CHARGING) {
            state.chargeSeconds = min(MAX_CHARGE, state.chargeSeconds + dt)
        }
        if (state.phase == FLYING) {
            state.flightTime += dt
            val progress = (state.flightTime / state.flightDuration).coerceIn(0f, 1f)
            state.playerX = state.fromX + (state.toX - state.fromX) * progress
            state.playerY = state.fromY + (state.toY - state.fromY) * progress
            // The landing check runs once, on the frame where progress reaches 1, with the player
            // placed exactly at toX, toY.
            if (progress >= 1f) land(state)
        } else if (state.phase == FALLING) {
            state.flightTime += dt
            // A fall is a fixed 0.45 s delay before OVER.
            if (state.flightTime >= 0.45f) state.phase = OVER
        }
        if (state.onGround) {
            // The camera eases toward the midpoint of the two platforms. At 60 fps, follow is
            // about 0.083 of the gap per frame, and it can reach at most 0.25 under the dt cap.
            val follow = (dt * 5f).coerceAtMost(1f)
            state.cameraX += ((state.current.x + state.target.x) / 2f - state.cameraX) * follow
            state.cameraY += ((state.current.y + state.target.y) / 2f - state.cameraY) * follow
        }
    }

    /**
     * The hit test adds a 0.035 margin. Round platforms use straight-line distance and square ones
     * use the larger axis offset, so a square of radius 0.29 accepts points up to 0.325 along each
     * axis.
     */
    private fun JumpPlatform.contains(px: Float, py: Float): Boolean {
        val dx = abs(px - x)
        val dy = abs(py - y)
        return if (round) {
            hypot(dx, dy) <= radius + 0.035f
        } else {
            max(dx, dy) <= radius + 0.035f
        }
    }

    private fun land(state: JumpState) {
        val target = state.target
        // The target is tested before the current platform, so a landing spot inside both counts
        // as a successful jump.
        if (target.contains(state.playerX, state.playerY)) {
            // A perfect landing falls within 32% of the radius from the centre, which is 0.0928 on
            // a 0.29 platform.
            val perfect = hypot(state.playerX - target.x, state.playerY - target.y) < target.radius * 0.32f
            state.combo = if (perfect) state.combo + 1 else 0
            // An ordinary landing scores 1. Consecutive perfect landings score 2, 4, 6 and so on,
            // up to 100 from the fiftieth in a row.
            state.lastAward = if (!perfect) 1 else 2 * state.combo.coerceAtMost(50)
            state.score += state.lastAward
            state.bestScore = max(state.bestScore, state.score)
            state.currentIndex = target.index
            state.platforms.add(nextPlatform(target, state.difficulty, state.seed))
            // Only platforms from two below currentIndex onward are kept (index 3 and up when
            // current is 5), which bounds the list and the saved string.
            state.platforms.removeAll { it.index < state.currentIndex - 2 }
            state.phase = READY
        } else if (state.current.contains(state.playerX, state.playerY)) {
            state.lastAward = 0
            state.phase = READY
        } else {
            state.combo = 0
            state.phase = FALLING
            state.flightTime = 0f
        }
        state.chargeSeconds = 0f
    }

    private fun nextPlatform(previous: JumpPlatform, difficulty: Int, seed: Long): JumpPlatform {
        // The generator is seeded from the game seed and the new index, so a given seed and index
        // always produce the same platform.
        val random = Random(seed xor ((previous.index + 1L) * 7919L))
        // The first gap is fixed at 1.15, and later gaps range from 0.98 to 1.93.
        val offset = if (previous.index == 0) 1.15f else 0.98f + random.nextFloat() * 0.95f
        val radius = when (difficulty) {
            MODE_EASY -> 0.35f
            MODE_EXTREME -> 0.235f
            else -> 0.29f
        }
        // Platforms step only in +x or +y, so the path never turns back.
        return if (random.nextBoolean()) {
            JumpPlatform(previous.x + offset, previous.y, radius, random.nextBoolean(), previous.index + 1)
        } else {
            JumpPlatform(previous.x, previous.y + offset, radius, random.nextBoolean(), previous.index + 1)
        }
    }

    fun addHistory(context: Context, state: JumpState) {
        // History is written at most once per finished game; historyRecorded is saved with the
        // state, so a reload cannot add a duplicate.
        if (state.historyRecorded || !state.isGameOver) return
        val seconds = ((System.currentTimeMillis() - state.startTime) / 1000).coerceAtLeast(0)
        // For example, 125 seconds becomes "2:05".
        val duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val entry = "${MODE_LABELS[state.difficulty]}|${state.score}|$duration"
        // The newest entry goes first and only 30 are kept.
        val updated = listOf(entry).plus(loadHistory(context)).take(30)
        prefs.edit().putString("history", updated.joinToString("\n")).apply()
        state.historyRecorded = true
    }

    fun loadHistory(context: Context): List<String> {
        // A missing or empty history yields an empty list because blank lines are filtered out.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("history", "")
            .orEmpty().split("\n").filter { it.isNotBlank() }
    }

    internal fun encodeState(state: JumpState): String {
        // chargeSeconds is not among the stored fields, so a game saved mid-charge is restored as
        // waiting for a new press.
        val phase = if (state.phase == CHARGING) READY else state.phase
        val platforms = state.platforms.joinToString(";") { platform ->
            "${platform.x},${platform.y},${platform.radius},${platform.round},${platform.index}"
        }
        // This field order defines the indices decodeState reads, with the platform list last as
        // field 19.
        return listOf(
            state.difficulty,
            state.seed,
            state.startTime,
            state.currentIndex,
            state.score,
            state.bestScore,
            state.combo,
            state.playerX,
            state.playerY,
            phase,
            state.flightTime,
            state.flightDuration,
            state.fromX,
            state.fromY,
            state.toX,
            state.toY,
            state.cameraX,
            state.cameraY,
            state.historyRecorded,
            platforms,
        ).joinToString("|")
    }

    internal fun decodeState(raw: String): JumpState? {
        return runCatching {
            val parts = raw.split("|")
            // The input must have exactly 20 fields. Any parse error or failed require makes
            // runCatching return null, which loadGame treats as no save.
            require(parts.size == 20)
            val platforms = parts[19].split(";").map { item ->
                val fields = item.split(',')
                JumpPlatform(fields[0].toFloat(), fields[1].toFloat(), fields[2].toFloat(), fields[3].toBoolean(), fields[4].toInt())
            }
            val state = JumpState(
                platforms = platforms.toMutableList(),
                playerX = parts[7].toFloat(),
                playerY = parts[8].toFloat(),
                score = parts[4].toInt(),
                bestScore = parts[5].toInt(),
                difficulty = parts[0].toInt(),
                startTime = parts[2].toLong(),
                seed = parts[1].toLong(),
                currentIndex = parts[3].toInt(),
                combo = parts[6].toInt(),
                phase = parts[9].toInt(),
                fromX = parts[12].toFloat(),
                fromY = parts[13].toFloat(),
                toX = parts[14].toFloat(),
                toY = parts[15].toFloat(),
                flightTime = parts[10].toFloat(),
                flightDuration = parts[11].toFloat(),
                cameraX = parts[16].toFloat(),
                cameraY = parts[17].toFloat(),
                historyRecorded = parts[18].toBoolean(),
            )
            require(
                state.difficulty in MODE_EASY..MODE_EXTREME &&
                    state.phase in READY..OVER &&
                    state.flightDuration > 0f
            )
            require(listOf(state.playerX, state.playerY, state.cameraX, state.cameraY).all { value -> value.isFinite() })
            // Both platforms must resolve for the state to be usable.
            state.current
            state.target
            state
        }.getOrNull()
    }
}
