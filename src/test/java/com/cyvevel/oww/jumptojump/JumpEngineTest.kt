/*
 * Exercises JumpEngine directly on a seeded challenge game, with no views involved: the bounds of
 * charge to distance, scoring and the combo, a short jump and a miss, saving and decoding, and the
 * history limit. jump turns a wanted distance into an exact charge and plays out 2 s of simulated
 * time, so each landing is decided by distance alone. JUnit builds a new instance for each test,
 * so every test starts from a fresh state with seed 7.
 */
package com.cyvevel.oww.jumptojump

import com.cyvevel.oww.jumptojump.game.JumpEngine
import com.cyvevel.oww.jumptojump.game.JumpState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class JumpEngineTest {
    /**
     * A fixed seed keeps the platform layout the same in every run.
     */
    private val state = JumpEngine.create(JumpEngine.MODE_CHALLENGE, seed = 7L)

    /** Jumps the given distance toward the target and plays the flight out. */
    private fun jump(distance: Float) {
        JumpEngine.beginCharge(state)
        // Inverts distance = 0.25 + 1.45 × charge: a distance of 1.15 needs about 0.62 s of
        // charge.
        state.chargeSeconds = (distance - 0.25f) / 1.45f
        JumpEngine.releaseCharge(state)
        // 100 steps of 0.02 s give the flight two seconds to finish.
        repeat(100) { JumpEngine.advance(state, 0.02f) }
    }

    private fun toTarget() = hypot(state.target.x - state.playerX, state.target.y - state.playerY)

    @Test
    fun chargeDistanceIsBoundedBelowAndAbove() {
        // Outside the range the distance is clamped: a negative charge gives the minimum of 0.25,
        // and a 9 s charge gives the value for MAX_CHARGE.
        assertEquals(0.25f, JumpEngine.distanceForCharge(-1f))
        assertEquals(0.25f + 1.45f * JumpEngine.MAX_CHARGE, JumpEngine.distanceForCharge(9f))
        JumpEngine.beginCharge(state)
        // Five seconds of charging stop growing once they reach MAX_CHARGE.
        repeat(100) { JumpEngine.advance(state, 0.05f) }
        assertEquals(JumpEngine.MAX_CHARGE, state.chargeSeconds)
    }

    @Test
    fun centreLandingsBuildTheComboAndAnEdgeLandingBreaksIt() {
        // A centre landing scores 2, and the next one adds 4 as the combo builds. A landing 0.8 of
        // the radius off centre adds only 1 and resets the combo.
        jump(toTarget())
        assertEquals(2, state.score)
        jump(toTarget())
        assertEquals(2 + 4, state.score)
        jump(toTarget() + state.target.radius * 0.8f)
        assertEquals(2 + 4 + 1, state.score)
        assertEquals(0, state.combo)
        // After three landings, the list holds platforms 1 to 4, and the starting platform is no
        // longer kept.
        assertEquals(3, state.currentIndex)
        assertEquals(listOf(1, 2, 3, 4), state.platforms.map { it.index })
    }

    @Test
    fun aShortJumpStaysOnItsOwnPlatformAndAMissFallsToGameOver() {
        // The minimum distance leaves the player on its own platform, back in READY with no score.
        jump(0.25f)
        assertEquals(JumpEngine.READY, state.phase)
        assertEquals(0, state.score)
        assertEquals(0, state.currentIndex)
        JumpEngine.beginCharge(state)
        state.chargeSeconds = JumpEngine.MAX_CHARGE
        JumpEngine.releaseCharge(state)
        // A full charge overshoots: falling begins within 0.9 s and the game ends 0.6 s later. A
        // new charge after that leaves the phase at OVER.
        repeat(45) { JumpEngine.advance(state, 0.02f) }
        assertEquals(JumpEngine.FALLING, state.phase)
        repeat(30) { JumpEngine.advance(state, 0.02f) }
        assertTrue(state.isGameOver)
        JumpEngine.beginCharge(state)
        assertEquals(JumpEngine.OVER, state.phase)
    }

    @Test
    fun savedStatesComeBackAndBrokenOnesAreRejected() {
        jump(toTarget())
        val saved = JumpEngine.encodeState(state)
        // Everything survives the round trip except lastAward, which comes back as 0.
        assertEquals(state.copy(lastAward = 0), JumpEngine.decodeState(saved))
        val fields = saved.split("|")
        fun with(index: Int, value: String) = fields.toMutableList().apply { set(index, value) }.joinToString("|")
        // Each broken form is rejected: a missing first field, other values in fields 0 and 9, and
        // field 19's ;-separated list with one entry missing.
        assertNull(JumpEngine.decodeState(fields.drop(1).joinToString("|")))
        assertNull(JumpEngine.decodeState(with(0, "3")))
        assertNull(JumpEngine.decodeState(with(9, "5")))
        assertNull(JumpEngine.decodeState(with(19, fields[19].split(";").dropLast(1).joinToString(";"))))
    }

    @Test
    fun historyKeepsTheNewestThirtyGames() {
        val context = RuntimeEnvironment.getApplication()
        // 31 games are each added twice. The duplicates collapse and only the newest 30 remain,
        // newest first, so the game with score 0 drops out.
        repeat(31) { score ->
            val over = JumpEngine.create(JumpEngine.MODE_EASY, seed = 1L).apply { this.score = score; phase = JumpEngine.OVER }
            JumpEngine.addHistory(context, over)
            JumpEngine.addHistory(context, over)
        }
        val history = JumpEngine.loadHistory(context)
        assertEquals(30, history.size)
        assertTrue(history.first().startsWith("轻松|30|0:0"))
        assertTrue(history.last().startsWith("轻松|1|"))
    }
}
