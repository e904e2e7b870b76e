/*
 * Lays a row of buttons over a game board. The board fills the frame, and the buttons are moved
 * out of the given actions layout into a centered strip near the top. onMeasure works out the
 * strip's size and top offset and stores the offset in its topMargin. onLayout reads it back, so
 * layout relies on measure having run first.
 */
package com.cyvevel.oww.jumptojump.components

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import watchui.BackgroundDrawables
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class JumpGameSurface(
    context: Context,
    board: JumpGameView,
    actions: LinearLayout
) : FrameLayout(context) {
    private val controls = LinearLayout(context).apply {
        gravity = Gravity.CENTER
    }

    init {
        setBackgroundColor(0xFF090A0C.toInt())
        addView(board, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Always takes child 0, because each removal shifts the rest down. Weight 1 with zero base
        // width gives every button an equal share.
        while (actions.childCount > 0) {
            val child = actions.getChildAt(0)
            actions.removeView(child)
            child.background = BackgroundDrawables.buttonBackground(context)
            controls.addView(child, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        addView(controls)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val minDimension = min(width, height)
        val round = resources.configuration.isScreenRound
        // Example: density 2 and a 300-pixel minimum give min(64, 43) = 43 pixels.
        val buttonHeight = min((resources.displayMetrics.density * 32f).toInt(), (minDimension * 0.145f).toInt())
        // On a round 300x300 screen this is 150 - 127.5 = 22 pixels from the top.
        val controlsTop = (if (round) height * 0.5f - minDimension * 0.425f else height * 0.025f).toInt()
        val screenRadius = minDimension / 2f - 3f
        // On round screens the controls may only be as wide as the circle's chord at their height
        val chordWidth = if (round) 2f * sqrt(max(1f, screenRadius * screenRadius - (height * 0.5f - controlsTop).pow(2))) else width.toFloat()
        // Continuing the 300x300 round case: radius 147 and offset 128 from centre give a chord of
        // about 144.6. The width is then min(174, 136.6) = 136.
        val controlsWidth = min(minDimension * 0.58f, chordWidth - 8f).toInt().coerceAtLeast(1)
        // Child 0 is the board, added first in init.
        getChildAt(0).measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        controls.measure(
            MeasureSpec.makeMeasureSpec(controlsWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY)
        )
        (controls.layoutParams as LayoutParams).topMargin = controlsTop
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        getChildAt(0).layout(0, 0, width, height)
        // Centres the strip horizontally and uses the top offset saved during measure.
        val x = (width - controls.measuredWidth) / 2
        val y = (controls.layoutParams as LayoutParams).topMargin
        controls.layout(x, y, x + controls.measuredWidth, y + controls.measuredHeight)
    }
}
