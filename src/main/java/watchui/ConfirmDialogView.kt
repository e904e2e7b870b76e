/*
 * Lays out a confirmation panel as one centred column: a bold title, a smaller grey hint, and a 34
 * dp row of two buttons built by buttonRow, with 取消 on the left. The panel only forwards clicks to
 * onCancel and onConfirm. Dismissing the dialog and carrying out the action are left to the
 * caller.
 */
package watchui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The content of a confirmation dialog: the command as its title, the hint, then 取消 and the
 * confirming button.
 */
class ConfirmDialogView(
    context: Context,
    command: String,
    hint: String,
    confirmLabel: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(0xF2090A0C.toInt())
        val padding = BackgroundDrawables.dp(context, 24)
        setPadding(padding, padding, padding, padding)
        addView(TextView(context).apply {
            text = command
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        })
        addView(TextView(context).apply {
            text = hint
            textSize = 11.5f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(174, 181, 194))
            // 8 dp above and 12 dp below the hint separate it from the title and from the buttons.
            setPadding(0, BackgroundDrawables.dp(context, 8), 0, BackgroundDrawables.dp(context, 12))
        })
        // buttonRow picks the style by label, so a confirmLabel containing 返回 would get the back
        // style.
        addView(
            BackgroundDrawables.buttonRow(context, "取消" to onCancel, confirmLabel to onConfirm),
            LayoutParams(LayoutParams.MATCH_PARENT, BackgroundDrawables.dp(context, 34))
        )
    }
}
