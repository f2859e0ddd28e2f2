/*
 * Draws a round logo mark in a 48-unit square, scaled to the smaller side of the view and centred.
 * It draws a dark filled disc, a gradient ring, two vertical bars and a triangle between them. One
 * Paint is reused, and its shader and style are set again before each shape.
 */
package films.hapbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.min

class HapBoxMark(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // E.g. a 200×100 view gives s = 100, a shift of (50, 0) and a scale of 100/48.
        val s = min(width, height).toFloat(); c.save(); c.translate((width - s)/2f, (height - s)/2f); c.scale(s/48f, s/48f)
        p.shader = null; p.style = Paint.Style.FILL; p.color = 0xFF0E1B2D.toInt()
        c.drawCircle(24f,24f,23f,p)
        p.shader = LinearGradient(0f,0f,48f,48f,intArrayOf(0xFF16C9FF.toInt(),0xFF3B82F6.toInt()),null,Shader.TileMode.CLAMP)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.4f
        c.drawCircle(24f,24f,23f,p); p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f,10f,0f,38f,intArrayOf(0xFFEAF0FF.toInt(),0xFFA8BCDF.toInt()),null,Shader.TileMode.CLAMP)
        c.drawRect(12f,12f,18f,36f,p); c.drawRect(31f,12f,37f,36f,p)
        p.shader = LinearGradient(20f,17f,31f,29f,intArrayOf(0xFF12D6FF.toInt(),0xFF1468FF.toInt()),null,Shader.TileMode.CLAMP)
        val path = Path(); path.moveTo(21f,16f); path.lineTo(32f,24f); path.lineTo(21f,32f); path.close(); c.drawPath(path,p)
        // Clearing the shader keeps the gradient off later draws, and restore undoes the shift and
        // scale.
        p.shader = null; c.restore()
    }
}
