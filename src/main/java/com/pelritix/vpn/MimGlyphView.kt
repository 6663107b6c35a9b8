/*
 * Draws two same-sized stroked circles offset along the diagonal so they overlap; setLinked picks
 * full accent colour or a 45 % alpha version and requests a redraw.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** MIMIC glyph: two interlocking circles (full colour when linked, faded otherwise). */
private class MimGlyphView(context: Context, private val accent: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private var linked = false

    fun setLinked(value: Boolean) {
        linked = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        paint.strokeWidth = 1.9f * density
        paint.color = if (linked) accent else Sculpt.withAlpha(accent, 0.45f)
        val w = width.toFloat()
        val h = height.toFloat()
        // Radius scales with width only: in a 100 px square view r = 19 and centres sit at (38,
        // 38) and (62, 62), about 34 px apart, less than 2r, so the rings overlap.
        val r = w * 0.19f
        canvas.drawCircle(w * 0.38f, h * 0.38f, r, paint)
        canvas.drawCircle(w * 0.62f, h * 0.62f, r, paint)
    }
}
