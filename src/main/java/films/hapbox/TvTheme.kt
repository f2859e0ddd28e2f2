/*
 * Holds a shared dark palette and small builders for rounded backgrounds, text labels and
 * focusable buttons, all sized in density-independent units through dp. button composes surface
 * for its background and rebuilds it on every focus change, so focused, primary and plain buttons
 * differ only by fill and border color.
 */
package films.hapbox

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

object TvTheme {
    /**
     * Colors are packed ARGB; these hex literals exceed Int range, so they are Long values
     * narrowed with toInt, which keeps the full-alpha bits.
     */
    const val BACKGROUND = 0xFF0A0F17.toInt()
    const val SURFACE = 0xFF0E1B2D.toInt()
    const val CARD = 0xFF1F2A3B.toInt()
    const val VIOLET = 0xFFA78BFA.toInt()
    const val BLUE = 0xFF3B82F6.toInt()
    const val WHITE = 0xFFEAF0FF.toInt()
    const val MUTED = 0xFF91A5BE.toInt()

    /**
     * Scales by screen density and truncates: at density 1.5, 15 dp gives 22 px.
     */
    fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density).toInt()

    /**
     * radius is in dp; a nonzero stroke color adds a 1 dp border, while 0 means no border at all.
     */
    fun surface(c: Context, color: Int = CARD, radius: Int = 12, stroke: Int = 0) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(c, radius).toFloat()
            if (stroke != 0) setStroke(dp(c, 1), stroke)
        }

    fun label(c: Context, value: String, size: Int = 15, color: Int = WHITE) =
        TextView(c).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            includeFontPadding = false
        }

    fun button(c: Context, value: String, icon: String? = null, primary: Boolean = false, action: () -> Unit) =
        Button(c).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            id = View.generateViewId()
            text = value
            isAllCaps = false
            textSize = 13f
            setTextColor(WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER_VERTICAL
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(c, 44)
            minimumHeight = dp(c, 44)
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(c, 14), dp(c, 6), dp(c, 14), dp(c, 6))
            stateListAnimator = null
            background = surface(c, if (primary) BLUE else CARD, radius = 10)
            if (icon != null) {
                setCompoundDrawablesWithIntrinsicBounds(TvIcon(c, icon), null, null, null)
                compoundDrawablePadding = dp(c, 10)
            }
            // Returning false leaves the event unconsumed, so the normal press and click handling
            // still runs.
            setOnTouchListener { view, event ->
                // Touching a control also moves focus to it.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) view.requestFocus()
                false
            }
            setOnClickListener { action() }
            // The focused state overrides the primary color with its own fill and adds a border;
            // scale is reset to 1 on each change.
            setOnFocusChangeListener { control, focused ->
                control.background = surface(
                    c,
                    if (focused) 0xFF17417A.toInt() else if (primary) BLUE else CARD,
                    radius = 10,
                    stroke = if (focused) 0xFF8BB8FF.toInt() else 0,
                )
                control.scaleX = 1f
                control.scaleY = 1f
            }
        }
}
