/*
 * Runs a frame loop that advances the shared JumpState by real elapsed time, turns touch gestures
 * into charge, release and cancel calls on JumpEngine, and paints the scene from that same state.
 * Nothing happens until the host calls updateState: with no state, touches are refused and nothing
 * is drawn. start and stop bracket the loop. A frame hands the state to onStateChanged only when
 * its phase changes, and a touch-down after game over goes to onRestartRequested instead of the
 * engine. All drawing shares one Paint and one Path, so each drawing step sets the style and
 * colour it needs.
 */
package com.cyvevel.oww.jumptojump.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.cyvevel.oww.jumptojump.game.JumpEngine
import com.cyvevel.oww.jumptojump.game.JumpPlatform
import com.cyvevel.oww.jumptojump.game.JumpSceneLayout
import com.cyvevel.oww.jumptojump.game.JumpScenePose
import com.cyvevel.oww.jumptojump.game.JumpState

/**
 * The game board: runs the frame loop, turns touches into charges and jumps, and draws the scene.
 */
class JumpGameView(context: Context) : View(context) {
    /**
     * Null until updateState is called. The engine changes this object in place, so the view and
     * the host always look at the same game.
     */
    private var state: JumpState? = null
    private var onStateChanged: ((JumpState) -> Unit)? = null
    private var onRestartRequested: (() -> Unit)? = null
    private var running = false
    /**
     * Uptime of the previous frame in milliseconds. Each frame advances the game by the gap since
     * this value.
     */
    private var lastFrame = 0L
    /**
     * Centred alignment makes drawText's x the middle of the string. Style, colour and size are
     * changed by each drawing step.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val path = Path()

    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            state?.let { state ->
                val phase = state.phase
                // Milliseconds become seconds: a 33 ms gap advances the game by 0.033.
                JumpEngine.advance(state, (now - lastFrame) / 1000f)
                // A landing, a fall or the end is handed to the host, which saves it.
                if (state.phase != phase) onStateChanged?.invoke(state)
            }
            // Updated even when there is no state, so a state set later is not advanced by the
            // idle time in one large step.
            lastFrame = now
            invalidate()
            // stop clears running, so the frame that is running now does not queue another.
            if (running) postOnAnimation(this)
        }
    }

    fun updateState(state: JumpState) {
        this.state = state
        // Redraws at once, even while the loop is stopped.
        invalidate()
    }

    fun setOnStateChanged(listener: (JumpState) -> Unit) {
        onStateChanged = listener
    }

    fun setOnRestartRequested(listener: () -> Unit) {
        onRestartRequested = listener
    }

    fun start() {
        // Keeps a single chain of frame callbacks. A second post could advance the game twice per
        // frame.
        if (running) return
        running = true
        // Reset so the first frame after a pause advances only by the time since start, not by the
        // whole pause.
        lastFrame = SystemClock.uptimeMillis()
        postOnAnimation(frame)
    }

    fun stop() {
        running = false
        // Also drops a frame that is already queued, which would otherwise still run once.
        removeCallbacks(frame)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no state, returning false lets the touch pass on. Otherwise every event returns
        // true, which claims the whole gesture so MOVE and UP arrive here.
        val state = state ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                if (state.isGameOver) onRestartRequested?.invoke() else JumpEngine.beginCharge(state)
            MotionEvent.ACTION_UP -> JumpEngine.releaseCharge(state)
            // A second finger, or sliding up into the top tenth, cancels the charge.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> JumpEngine.cancelCharge(state)
            // Example: on a board 400 px tall, a move above y = 40 cancels the charge.
            MotionEvent.ACTION_MOVE -> if (event.y < height / 10f) JumpEngine.cancelCharge(state)
        }
        // Redraws after each event, so a charge's squash starts before the next frame.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val state = state ?: return
        // Landscape is passed whenever the board is wider than it is tall.
        val pose = JumpSceneLayout.fit(state, width, height, width > height)
        // Charge as a fraction of the maximum, and 0 outside charging: half of MAX_CHARGE gives
        // 0.5.
        val charge = if (state.phase == JumpEngine.CHARGING) state.chargeSeconds / JumpEngine.MAX_CHARGE else 0f
        // While charging, the current platform and the player press down.
        val press = charge * 0.12f * pose.unit
        // Painter's order: the target goes first, then its ring, then the current platform and the
        // player, so later shapes cover earlier ones where they overlap.
        drawPlatform(canvas, pose, state.target, TARGET, 0f)
        val ring = pose.point(state.target.x, state.target.y)
        // The ring is an outline. FILL is restored below because drawPlatform and the player never
        // set the style themselves.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.04f * pose.unit
        paint.color = Color.WHITE
        // The ring is 0.6 of the target's radius, stretched by the same ratios as a round
        // platform's top, and it sits on the target's unpressed top face.
        val ringRadius = state.target.radius * 0.6f * pose.unit
        canvas.drawOval(ring.x - ringRadius * 1.159655f, ring.y - ringRadius * 0.608112f, ring.x + ringRadius * 1.159655f, ring.y + ringRadius * 0.608112f, paint)
        paint.style = Paint.Style.FILL
        drawPlatform(canvas, pose, state.current, CURRENT, press)

        val feet = pose.point(state.playerX, state.playerY)
        // Only in FALLING or a phase numbered above it does the body sink by flight time: 0.5 s of
        // falling lowers it by half a unit.
        val fall = if (state.phase >= JumpEngine.FALLING) state.flightTime * pose.unit else 0f
        // Scaled by the layout's arc height, the jump stays inside the fitted bounds.
        val bottom = feet.y + press + fall - state.airborneHeight * JumpSceneLayout.ARC_HEIGHT * pose.unit
        // The body squashes by up to 35 percent: at full charge, 0.34 units shrink to 0.221.
        val bodyHeight = 0.34f * pose.unit * (1f - 0.35f * charge)
        // Half the body's width. It is also the body's corner radius and the head's radius.
        val half = 0.09f * pose.unit
        paint.color = PLAYER
        canvas.drawRoundRect(feet.x - half, bottom - bodyHeight, feet.x + half, bottom, half, half, paint)
        // The head's centre is one radius above the top of the body, so the head rests on it.
        canvas.drawCircle(feet.x, bottom - bodyHeight - half, half, paint)

        paint.color = Color.WHITE
        // Text sizes follow the board's height. On a board 400 px tall, the score is 32 px at y =
        // 120 and the best score is 16 px at y = 140.
        paint.textSize = height * 0.08f
        canvas.drawText(state.score.toString(), width / 2f, height * 0.3f, paint)
        paint.color = MUTED
        paint.textSize = height * 0.04f
        canvas.drawText("最高 ${state.bestScore}", width / 2f, height * 0.35f, paint)
        if (state.isGameOver) {
            // Covers everything drawn so far; the end message is drawn on top of it.
            canvas.drawColor(0xB0000000.toInt())
            paint.color = Color.WHITE
            // The end message's size follows the width instead of the height.
            paint.textSize = width * 0.06f
            canvas.drawText("游戏结束 · 轻触重新开始", width / 2f, height / 2f, paint)
        }
    }

    /**
     * A round platform is a circle of its radius and a square one a square of half-side radius, each a
     * top face lowered by press over a side of SIDE world units.
     */
    private fun drawPlatform(canvas: Canvas, pose: JumpScenePose, platform: JumpPlatform, colors: IntArray, press: Float) {
        // Press moves only the top face, while the side's lower edge stays SIDE below the centre,
        // so a press shortens the visible side instead of moving the whole platform.
        val center = pose.point(platform.x, platform.y)
        val side = SIDE * pose.unit
        val r = platform.radius
        // Round platform: the side band and the bottom oval are drawn first, then the top oval is
        // drawn over the band's upper edge.
        if (platform.round) {
            val rx = r * 1.159655f * pose.unit
            val ry = r * 0.608112f * pose.unit
            paint.color = colors[1]
            // The band spans from the top face's centre line down to the bottom face's centre
            // line. The bottom oval rounds off its lower end.
            canvas.drawRect(center.x - rx, center.y + press, center.x + rx, center.y + side, paint)
            canvas.drawOval(center.x - rx, center.y + side - ry, center.x + rx, center.y + side + ry, paint)
            paint.color = colors[0]
            canvas.drawOval(center.x - rx, center.y + press - ry, center.x + rx, center.y + press + ry, paint)
        } else {
            // The four corners (x ± r, y ± r) are projected one by one, so the square's shape on
            // screen comes from the layout.
            val left = pose.point(platform.x - r, platform.y + r)
            val bottom = pose.point(platform.x - r, platform.y - r)
            val right = pose.point(platform.x + r, platform.y - r)
            val top = pose.point(platform.x + r, platform.y + r)
            // The side runs through three corners at the pressed height, then back through the
            // same three corners lowered by the side depth.
            fill(canvas, colors[1], left.x, left.y + press, bottom.x, bottom.y + press, right.x, right.y + press,
                right.x, right.y + side, bottom.x, bottom.y + side, left.x, left.y + side)
            // The top face is drawn last, so it covers the side's upper edge.
            fill(canvas, colors[0], left.x, left.y + press, bottom.x, bottom.y + press, right.x, right.y + press, top.x, top.y + press)
        }
    }

    /**
     * Reads xy as x, y pairs: the first pair starts the path, the others add straight edges, and
     * close joins the last point to the first. It needs an even count of at least two values.
     */
    private fun fill(canvas: Canvas, color: Int, vararg xy: Float) {
        path.reset()
        path.moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) path.lineTo(xy[i], xy[i + 1])
        path.close()
        paint.color = color
        canvas.drawPath(path, paint)
    }

    private companion object {
        /**
         * Side depth in world units. With a unit of 100 px, the side is 30 px tall.
         */
        const val SIDE = 0.3f
        // Top face and side of each platform.
        val CURRENT = intArrayOf(Color.rgb(59, 140, 255), Color.rgb(29, 70, 128))
        val TARGET = intArrayOf(Color.rgb(42, 190, 120), Color.rgb(21, 95, 60))
        val PLAYER = Color.rgb(254, 185, 51)
        val MUTED = Color.rgb(174, 181, 194)
    }
}
