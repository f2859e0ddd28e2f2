/*
 * Button that paints a white glyph over its normal drawing, chosen by kind. It draws a triangle
 * for "play", two rounded bars for "pause", and for any other kind a circular arrow with a "5"
 * inside. Every size is a dp value multiplied by density and centered in the view.
 */
package films.hapbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.widget.Button

class TransportButton(context: Context, var kind: String) : Button(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); val d = resources.displayMetrics.density
        val cx = width / 2f; val cy = height / 2f
        p.color = Color.WHITE; p.strokeWidth = 2f * d; p.strokeCap = Paint.Cap.ROUND; p.style = Paint.Style.FILL
        // Returns early, so neither play nor pause reaches the arrow and label code below.
        if (kind == "play") { val path = Path().apply { moveTo(cx - 7 * d, cy - 13 * d); lineTo(cx + 13 * d, cy); lineTo(cx - 7 * d, cy + 13 * d); close() }; canvas.drawPath(path, p); return }
        if (kind == "pause") {
            val r = 1.5f * d
            canvas.drawRoundRect(cx - 10 * d, cy - 13 * d, cx - 3 * d, cy + 13 * d, r, r, p)
            canvas.drawRoundRect(cx + 3 * d, cy - 13 * d, cx + 10 * d, cy + 13 * d, r, r, p); return
        }
        // "forward" mirrors the arrow horizontally around the center. Any other kind draws it
        // unmirrored.
        if (kind == "forward") { canvas.save(); canvas.scale(-1f, 1f, cx, cy) }
        p.style = Paint.Style.STROKE
        // Starting at -110° and sweeping 290° leaves a 70° gap at the upper left, where the
        // arrowhead is drawn.
        canvas.drawArc(cx - 17 * d, cy - 17 * d, cx + 17 * d, cy + 17 * d, -110f, 290f, false, p)
        val arrow = Path().apply { moveTo(cx - 6 * d, cy - 22 * d); lineTo(cx - 11 * d, cy - 14 * d); lineTo(cx - 1 * d, cy - 13 * d) }
        canvas.drawPath(arrow, p)
        // Restored before the text so the "5" is never mirrored.
        if (kind == "forward") canvas.restore()
        p.style = Paint.Style.FILL; p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textSize = 16 * d; p.textAlign = Paint.Align.CENTER
        canvas.drawText("5", cx, cy + 6 * d, p)
    }
}
