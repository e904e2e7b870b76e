/*
 * Builds the shared look of the pages: pixel sizes from dp, rows of equal rippled buttons, and a
 * radial page background. Every button background goes through ripple, which puts a translucent
 * white ripple over a rounded shape that greys out when disabled. buttonRow picks the back variant
 * by looking at the label. preparePage reads the page's current size, so it belongs after layout
 * and again after each resize.
 */
package watchui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

object BackgroundDrawables {
    /**
     * Fills for normal buttons and back buttons. DISABLED replaces either one when a button is
     * disabled.
     */
    private val BUTTON = Color.rgb(31, 95, 191)
    private val BACK_BUTTON = Color.rgb(48, 52, 60)
    private val DISABLED = Color.rgb(26, 28, 32)
    private val PAGE_CENTER = Color.rgb(22, 32, 46)
    private val PAGE_EDGE = Color.rgb(9, 10, 12)

    /**
     * Rounds to the nearest pixel, as JumpNativeAppView.dp does.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A horizontal row of equal buttons. A label that contains 返回 gets the back button's background.
     */
    fun buttonRow(context: Context, vararg actions: Pair<String, () -> Unit>): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        // One TextView is made per pair, placed left to right in argument order.
        actions.forEach { (label, action) ->
            val button = TextView(context).apply {
                text = label
                contentDescription = label
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                // This is a substring test, so a label such as 返回首页 also gets the back style.
                background = if (label.contains("返回")) backButtonBackground(context) else buttonBackground(context)
                isClickable = true
                isFocusable = true
                setOnClickListener { action() }
            }
            // Width 0 with weight 1 splits the row equally, and the height follows the row, which
            // the caller sets. The 2 dp margins leave a 4 dp gap between neighbours.
            addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(dp(context, 2), 0, dp(context, 2), 0)
            })
        }
    }

    /**
     * Each call builds a new drawable, so no two buttons share drawable state.
     */
    fun buttonBackground(context: Context): Drawable = ripple(context, BUTTON)

    fun backButtonBackground(context: Context): Drawable = ripple(context, BACK_BUTTON)

    /**
     * A radial background whose radius follows the page's current size.
     */
    fun preparePage(page: View) {
        // A GradientDrawable that is already set is reused as it is, and only its radius is
        // updated. Any other background is replaced.
        val background = page.background as? GradientDrawable ?: GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            colors = intArrayOf(PAGE_CENTER, PAGE_EDGE)
            page.background = this
        }
        // Half the larger side: a 300 × 400 page gets a 200 px radius. Before layout, both sides
        // are 0.
        background.gradientRadius = max(page.width, page.height) / 2f
    }

    // A white ripple shows the pressed state over a rounded shape that greys out when disabled.
    private fun ripple(context: Context, color: Int): Drawable {
        val shape = GradientDrawable().apply {
            cornerRadius = dp(context, 16).toFloat()
            // The entry for "not enabled" must come first, because the empty state set matches
            // every state.
            this.color = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(DISABLED, color))
        }
        // With no mask, the ripple stays inside the rounded shape.
        return RippleDrawable(ColorStateList.valueOf(0x66FFFFFF), shape, null)
    }
}
