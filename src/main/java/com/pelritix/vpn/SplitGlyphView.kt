package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** SPLIT-TCP glyph — a stem that forks into two diverging strokes (round dots at the ends when
 * active), painted in the accent. [active] draws it at full opacity. */
class SplitGlyphView(context: Context, private val accent: Int) : View(context) {

    var active: Boolean = false
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        paint.strokeWidth = 1.9f * d
        paint.color = if (active) accent else Sculpt.withAlpha(accent, 0.45f)
        val w = width.toFloat()
        val h = height.toFloat()
        paint.style = Paint.Style.STROKE
        // Stem up from the bottom to the fork point, then two diverging strokes to the ends.
        val cx = w * 0.5f
        val mid = h * 0.5f
        canvas.drawLine(cx, h * 0.84f, cx, mid, paint)
        canvas.drawLine(cx, mid, w * 0.24f, h * 0.24f, paint)
        canvas.drawLine(cx, mid, w * 0.78f, h * 0.34f, paint)
        if (active) {
            paint.style = Paint.Style.FILL
            val er = 1.6f * d
            canvas.drawCircle(w * 0.24f, h * 0.24f, er, paint)
            canvas.drawCircle(w * 0.78f, h * 0.34f, er, paint)
            paint.style = Paint.Style.STROKE
        }
    }
}
