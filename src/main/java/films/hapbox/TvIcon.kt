/*
 * Drawable that draws named line icons in a 24×24 design grid scaled to its bounds. All shapes use
 * one shared stroke paint. poly turns a flat list of x,y pairs into an open polyline. Any
 * unrecognised name falls back to a right-pointing chevron.
 */
package films.hapbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

class TvIcon(private val context: Context, private val name: String) : Drawable() {
    /**
     * The stroke width is in grid units because the canvas is scaled: 40 px bounds give about
     * 40/24 × 1.7 ≈ 2.8 px lines.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TvTheme.WHITE; strokeWidth = 1.7f; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    override fun getIntrinsicWidth() = TvTheme.dp(context, 20)
    override fun getIntrinsicHeight() = TvTheme.dp(context, 20)
    override fun draw(canvas: Canvas) {
        // Translate, then scale, maps grid coordinates onto the bounds; for example, 48×48 bounds
        // give a factor of 2. The restore below undoes both.
        canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat()); canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // "play" switches the shared paint to fill and back, or every later icon would be filled.
        // "settings" draws eight ticks, rotating 45° about the center for each.
        when (name) { "home" -> { poly(canvas, 3f, 10f, 12f, 3f, 21f, 10f); poly(canvas, 5f, 9f, 5f, 21f, 10f, 21f, 10f, 15f, 14f, 15f, 14f, 21f, 19f, 21f, 19f, 9f) }
        "movies" -> { canvas.drawRoundRect(3f, 4f, 21f, 21f, 2f, 2f, paint); poly(canvas, 3f, 9f, 21f, 9f); poly(canvas, 8f, 4f, 6f, 9f); poly(canvas, 14f, 4f, 12f, 9f); poly(canvas, 20f, 4f, 18f, 9f) }
        "series" -> { canvas.drawRoundRect(3f, 6f, 21f, 19f, 2f, 2f, paint); poly(canvas, 8f, 2f, 12f, 6f, 16f, 2f); poly(canvas, 9f, 22f, 15f, 22f) }
        "favorite" -> {
            val p = Path().apply { moveTo(12f, 21f); cubicTo(9f, 18f, 2f, 13f, 3f, 7f); cubicTo(4f, 2f, 10f, 2f, 12f, 7f); cubicTo(14f, 2f, 20f, 2f, 21f, 7f); cubicTo(22f, 13f, 15f, 18f, 12f, 21f) }
            canvas.drawPath(p, paint)
        }
        "history" -> { canvas.drawArc(4f, 4f, 21f, 21f, -150f, 300f, false, paint); poly(canvas, 3f, 4f, 3f, 10f, 9f, 10f); poly(canvas, 12f, 7f, 12f, 13f, 16f, 15f) }
        "play" -> { paint.style = Paint.Style.FILL; val p = Path().apply { moveTo(7f, 3f); lineTo(21f, 12f); lineTo(7f, 21f); close() }; canvas.drawPath(p, paint); paint.style = Paint.Style.STROKE }
        "search" -> { canvas.drawCircle(10.5f, 10.5f, 6.5f, paint); poly(canvas, 15.5f, 15.5f, 21f, 21f) }
        "plus" -> { poly(canvas, 4f, 12f, 20f, 12f); poly(canvas, 12f, 4f, 12f, 20f) }
        "sources" -> { poly(canvas, 3f, 7f, 3f, 20f, 21f, 20f, 21f, 6f, 11f, 6f, 9f, 3f, 3f, 3f, 3f, 7f); poly(canvas, 8f, 13f, 16f, 13f); poly(canvas, 12f, 9f, 12f, 17f) }
        "filter" -> { poly(canvas, 3f, 6f, 21f, 6f); poly(canvas, 3f, 12f, 21f, 12f); poly(canvas, 3f, 18f, 21f, 18f); canvas.drawCircle(8f, 6f, 2f, paint); canvas.drawCircle(16f, 12f, 2f, paint); canvas.drawCircle(10f, 18f, 2f, paint) }
        "settings" -> { canvas.drawCircle(12f, 12f, 7f, paint); canvas.drawCircle(12f, 12f, 2.5f, paint); repeat(8) { canvas.save(); canvas.rotate(it * 45f, 12f, 12f); poly(canvas, 12f, 2f, 12f, 5f); canvas.restore() } }
        "up" -> poly(canvas, 5f, 15f, 12f, 8f, 19f, 15f); "back" -> poly(canvas, 15f, 5f, 8f, 12f, 15f, 19f); else -> poly(canvas, 9f, 5f, 16f, 12f, 9f, 19f) }
        canvas.restore()
    }
    /**
     * Expects pairs: the first pair is moveTo and each following pair is lineTo. The path is left
     * open, so "sources" repeats its start point to close the outline.
     */
    private fun poly(canvas: Canvas, vararg v: Float) { val p = Path().apply { moveTo(v[0], v[1]); var i = 2; while (i < v.size) { lineTo(v[i], v[i + 1]); i += 2 } }; canvas.drawPath(p, paint) }
    /**
     * Alpha and the color filter change the shared paint, so they apply to every shape of this
     * icon.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Translucent because anti-aliased strokes leave most of the bounds transparent.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
}
