/*
 * Each pictogram is placed by fractions of the view's current width and height, so it scales to
 * whatever size the cell gets, while the stroke width follows screen density instead.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * The small stroked pictogram on an [OrbitActionBar] cell: LOG is three text lines of falling
 * length, SPLIT a stem forking in two, SCAN a radar ring with its sweep line.
 */
class GlyphView(context: Context, private val glyph: OrbitActionBar.Glyph, private val color: Int) : View(context) {
    /**
     * One paint is reused across draws, and onDraw sets only its colour and width, so round caps
     * and joins stay fixed.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        paint.color = color
        // This is 1.7 dp in pixels: at density 2.0 the stroke is 3.4 px, whatever the cell's size.
        paint.strokeWidth = 1.7f * resources.displayMetrics.density
        when (glyph) {
            OrbitActionBar.Glyph.LOG -> {
                canvas.drawLine(w * 0.18f, h * 0.28f, w * 0.82f, h * 0.28f, paint)
                canvas.drawLine(w * 0.18f, h * 0.50f, w * 0.70f, h * 0.50f, paint)
                canvas.drawLine(w * 0.18f, h * 0.72f, w * 0.56f, h * 0.72f, paint)
            }
            OrbitActionBar.Glyph.SPLIT -> {
                canvas.drawLine(w * 0.5f, h * 0.86f, w * 0.5f, h * 0.52f, paint)
                canvas.drawLine(w * 0.5f, h * 0.52f, w * 0.22f, h * 0.18f, paint)
                canvas.drawLine(w * 0.5f, h * 0.52f, w * 0.78f, h * 0.18f, paint)
            }
            OrbitActionBar.Glyph.SCAN -> {
                // Radii use the shorter side so the rings stay circles in a non-square cell: in a
                // 40 by 30 px view the outer radius is 10.8 px.
                canvas.drawCircle(w * 0.5f, h * 0.5f, minOf(w, h) * 0.36f, paint)
                canvas.drawCircle(w * 0.5f, h * 0.5f, minOf(w, h) * 0.14f, paint)
                canvas.drawLine(w * 0.5f, h * 0.5f, w * 0.78f, h * 0.24f, paint)
            }
        }
    }
}
