package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Two interlocking circles — a chain-link pictogram drawn as an outline in the accent color,
 *  faded while not linked. */
internal class ChainGlyphView(context: Context, private val accent: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var linked = false
    /**
     * Invalidate so the stroke color is redrawn at once.
     */
    fun setLinked(value: Boolean) { linked = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        // The stroke width scales with density: 1.9dp.
        paint.strokeWidth = 1.9f * d
        paint.color = if (linked) accent else Sculpt.withAlpha(accent, 0.45f)
        val w = width.toFloat()
        val h = height.toFloat()
        // Centres sit 0.34w apart, less than 2r (0.38w), so the rings overlap. At 100px wide that
        // is 33.9px against 38px.
        val r = w * 0.19f
        canvas.drawCircle(w * 0.38f, h * 0.38f, r, paint)
        canvas.drawCircle(w * 0.62f, h * 0.62f, r, paint)
    }
}
