/*
 * Plays the game through the real activity under Robolectric. Touches go to the single
 * JumpGameView, and time passes only through idle, in 16 ms frames, because launch pauses the
 * choreographer. Results are read back with loadGame, which gives the game as the app saved it;
 * saved forces a save by pausing and then resumes the loop. The tests cover landing and losing
 * into history, the pixels of the drawn board, cancelling a charge, restart confirmation, pausing
 * the loop, continuing a saved game, the history page and the round-screen controls.
 */
package com.cyvevel.oww.jumptojump

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.cyvevel.oww.jumptojump.components.JumpGameSurface
import com.cyvevel.oww.jumptojump.components.JumpGameView
import com.cyvevel.oww.jumptojump.game.JumpEngine
import com.cyvevel.oww.jumptojump.game.JumpSceneLayout
import com.cyvevel.oww.jumptojump.game.JumpState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class JumpGameTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * single() fails the test unless exactly one board is showing.
     */
    private val board get() = activity.root().all().filterIsInstance<JumpGameView>().single()

    private fun openGame() {
        controller = launch()
        activity.root().click("开始游戏")
    }

    /** The game as the app saves it when the activity pauses. */
    private fun saved(): JumpState {
        // Pausing saves the game, and resume restarts the frame loop for whatever the test does
        // next.
        controller.pause()
        return JumpEngine.loadGame(activity).also { controller.resume() }
    }

    private fun hold(millis: Long) {
        board.touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        // The hold time is the charge time, idled in 16 ms frames: 620 ms gives 39 frames.
        idle(millis)
        board.touch(MotionEvent.ACTION_UP, 100f, 300f)
    }

    /** Holds for the given time, then releases and lets the jump play out. */
    private fun jump(holdMillis: Long) {
        hold(holdMillis)
        // 1.5 s lets the flight and the landing or fall finish.
        idle(1500)
    }

    // The first platform lies 1.15 away: a charge of (1.15 - 0.25) / 1.45 s lands on its centre.
    private fun jumpToCentre() = jump(620)

    /**
     * This is far longer than the 620 ms centre charge, and the tests rely on the jump missing.
     */
    private fun endGame() = jump(1600)

    @Test
    fun holdAndReleaseLandsAndScoresAndAMissEndsTheGameIntoHistory() {
        openGame()
        jumpToCentre()
        val landed = JumpEngine.loadGame(activity)
        // A centre landing scores 2 and moves the player to platform 1.
        assertEquals(2, landed.score)
        assertEquals(1, landed.currentIndex)
        endGame()
        val over = JumpEngine.loadGame(activity)
        assertTrue(over.isGameOver)
        // The finished game keeps 2 as the best score, and history gets one entry whose first two
        // fields are the mode label 挑战 and the score 2.
        assertEquals(2, over.bestScore)
        assertEquals(listOf("挑战", "2"), JumpEngine.loadHistory(activity).single().split("|").take(2))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theBoardDrawsBothPlatformsAndThePlayer() {
        openGame()
        idle()
        val state = saved()
        // false matches onDraw's landscape flag only while the board is taller than it is wide.
        val pose = JumpSceneLayout.fit(state, board.width, board.height, false)
        val picture = Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)
        board.draw(Canvas(picture))
        // lift is measured in world units above the point; a negative lift looks below it.
        fun colourAt(x: Float, y: Float, lift: Float) = pose.point(x, y).let { picture.getPixel(it.x.toInt(), (it.y - lift * pose.unit).toInt()) }
        // Just below the start's centre is the current platform's top, and just above it is the
        // player's body. The target's centre shows its top colour, inside the 0.6-radius ring.
        assertEquals(Color.rgb(59, 140, 255), colourAt(0f, 0f, -0.15f))
        assertEquals(Color.rgb(254, 185, 51), colourAt(0f, 0f, 0.2f))
        assertEquals(Color.rgb(42, 190, 120), colourAt(state.target.x, state.target.y, 0f))
    }

    @Test
    fun slidingToTheTopOrASecondFingerCancelsTheCharge() {
        openGame()
        board.touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        idle(600)
        // y = 0 is inside the top tenth, so this move cancels the charge and the release that
        // follows does not jump.
        board.touch(MotionEvent.ACTION_MOVE, 100f, 0f)
        board.touch(MotionEvent.ACTION_UP, 100f, 0f)
        idle(1500)
        board.touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        idle(600)
        // A second pointer going down, at index 1, cancels the second charge.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 }),
            arrayOf(MotionEvent.PointerCoords().apply { x = 100f; y = 300f }, MotionEvent.PointerCoords().apply { x = 150f; y = 300f }),
            0, 0, 1f, 1f, 0, 0, 0, 0))
        board.touch(MotionEvent.ACTION_UP, 100f, 300f)
        idle(1500)
        val state = saved()
        assertEquals(JumpEngine.READY, state.phase)
        assertEquals(0, state.currentIndex)
        // The player is still READY on the start platform, and the sum of its coordinates is
        // checked to be 0.
        assertEquals(0f, state.playerX + state.playerY)
    }

    @Test
    fun restartIsConfirmedAndCancelKeepsTheGame() {
        openGame()
        jumpToCentre()
        // 新局 asks before restarting, and 取消 keeps the landed score of 2.
        activity.root().click("新局")
        assertTrue(dialog().texts().containsAll(listOf("新局", "取消", "重开")))
        dialog().click("取消")
        assertEquals(2, saved().score)
        endGame()
        // A tap after the end asks too.
        board.touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        idle()
        // 重开 starts over in the same mode and keeps the best score, and history holds just the
        // game that ended.
        dialog().click("重开")
        val state = saved()
        assertEquals(0, state.score)
        assertEquals(JumpEngine.MODE_CHALLENGE, state.difficulty)
        assertEquals(2, state.bestScore)
        assertEquals(1, JumpEngine.loadHistory(activity).size)
    }

    @Test
    fun pauseAndDialogsStopTheLoopAndResumeRestartsIt() {
        openGame()
        hold(620)
        // Paused mid-flight: 1.5 s later the flight has not moved on, and resuming lets it land
        // for 2 points.
        controller.pause()
        idle(1500)
        assertEquals(JumpEngine.FLYING, JumpEngine.loadGame(activity).phase)
        controller.resume()
        idle(1500)
        assertEquals(2, JumpEngine.loadGame(activity).score)

        // A 2 s hold overshoots. While the restart dialog is open the flight stays frozen, and
        // cancelling lets the fall end the game.
        hold(2000)
        activity.root().click("新局")
        idle(1500)
        assertEquals(JumpEngine.FLYING, JumpEngine.loadGame(activity).phase)
        dialog().click("取消")
        idle(1500)
        assertTrue(JumpEngine.loadGame(activity).isGameOver)
    }

    @Test
    fun theGameContinuesOnTheNextLaunchAndAnUnreadableOneStartsAnew() {
        openGame()
        jumpToCentre()
        // After being destroyed and launched again, the landed game comes back with its score.
        controller.pause().stop().destroy()
        controller = launch()
        assertEquals(2, saved().score)
        // An unreadable saved game starts a new one, while the best score of 2 is kept.
        activity.getSharedPreferences("oww_jump_preferences", 0).edit().putString("classic_state_v2", "unreadable").commit()
        controller = launch()
        val state = saved()
        assertEquals(0, state.score)
        assertEquals(2, state.bestScore)
    }

    @Test
    fun historyShowsEachFinishedGameNewestFirst() {
        controller = launch()
        for ((mode, score) in listOf(JumpEngine.MODE_CHALLENGE to 3, JumpEngine.MODE_EXTREME to 5)) {
            // The games started 42 s ago, so the page shows 0:42. The extreme game is added last
            // and listed first.
            val state = JumpEngine.create(mode, seed = 1L, startTime = System.currentTimeMillis() - 42_000)
            state.score = score
            state.phase = JumpEngine.OVER
            JumpEngine.addHistory(activity, state)
        }
        activity.root().click("历史记录")
        val texts = activity.root().texts()
        assertTrue(texts.indexOf("极限模式 · 5 分") in 0 until texts.indexOf("挑战模式 · 3 分"))
        assertTrue(texts.contains("已完成 · 本局用时 0:42"))
    }

    @Test
    @Config(qualifiers = "round")
    fun onRoundScreensTheControlsFitTheCircle() {
        openGame()
        val surface = activity.root().all().filterIsInstance<JumpGameSurface>().single()
        val spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        // The surface is measured at exactly 400 × 400.
        surface.measure(spec, spec)
        // The chord 30px below the top of a 197px circle is 199px wide, less 8.
        assertEquals(191, (surface.getChildAt(1) as ViewGroup).measuredWidth)
    }
}
