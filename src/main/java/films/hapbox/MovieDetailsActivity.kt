package films.hapbox

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

private fun detailRailDp(a:Activity,v:Int) = TvTheme.dp(a,v)
fun detailRail(
    activity:Activity,
    back:()->Unit,
    home:()->Unit
):View = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(detailRailDp(activity,8),detailRailDp(activity,20),detailRailDp(activity,8),detailRailDp(activity,18))
    // Fades from a mostly opaque dark shade on the left to fully transparent on the right.
    background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xC80A0F17.toInt(),0x000A0F17))
    // Only the back action is listed, so home is never shown and the "На главную" label is never
    // reached.
    listOf("back" to back).forEach { (icon,action)->
        addView(TvTheme.button(activity,"",icon) { action() }.apply{
            gravity = Gravity.CENTER
            setPadding(detailRailDp(activity,12),0,detailRailDp(activity,12),0)
            contentDescription = if(icon=="back")"Назад" else "На главную"
        }, LinearLayout.LayoutParams(detailRailDp(activity,44),detailRailDp(activity,44)).apply { bottomMargin = detailRailDp(activity,10) })
    }
    // Zero-height weighted spacer pushes the mark to the bottom of the rail.
    addView(View(activity), LinearLayout.LayoutParams(1,0,1f))
    addView(HapBoxMark(activity), LinearLayout.LayoutParams(detailRailDp(activity,30),detailRailDp(activity,30)))
}
