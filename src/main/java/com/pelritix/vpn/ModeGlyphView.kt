/*
 * Draws two horizontal slider tracks, each with a filled knob at a different position, in the
 * accent colour or at 45 % alpha while inactive; setActive redraws only when the state actually
 * changes.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Small drawn glyph (two slider strokes): lit, or faded while inactive. */
internal class ModeGlyphView(context: Context, private val accent: Int) : View(context) {
    private var active = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val color = if (active) accent else Sculpt.withAlpha(accent, 0.45f)
        val w = width.toFloat()
        val h = height.toFloat()
        paint.color = color
        paint.strokeWidth = 1.7f * density
        paint.style = Paint.Style.STROKE
        canvas.drawLine(w * 0.24f, h * 0.38f, w * 0.76f, h * 0.38f, paint)
        canvas.drawLine(w * 0.24f, h * 0.62f, w * 0.76f, h * 0.62f, paint)
        // FILL makes the knobs solid discs rather than rings; the paint keeps this style until the
        // next draw sets STROKE again.
        paint.style = Paint.Style.FILL
        val r = 2.7f * density
        // Knobs sit at 58 % on the upper track and 42 % on the lower, e.g. 58 and 42 px in a 100
        // px wide view, with a fixed 2.7 dp radius.
        canvas.drawCircle(w * 0.58f, h * 0.38f, r, paint)
        canvas.drawCircle(w * 0.42f, h * 0.62f, r, paint)
    }
}
