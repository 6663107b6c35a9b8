/*
 * Draws a downward chevron as two round-capped strokes, with paint, width and colour fixed once at
 * construction.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Downward chevron. */
private class ChevronView(context: Context, private val color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 1.8f * resources.displayMetrics.density
        color = this@ChevronView.color
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        // Raised 1dp so the 8dp-wide, 4dp-tall stroke pair, whose tip is 2dp below cy, ends 1dp
        // below the view's centre.
        val cy = height / 2f - resources.displayMetrics.density
        val d = 4f * resources.displayMetrics.density
        canvas.drawLine(cx - d, cy - d / 2, cx, cy + d / 2, paint)
        canvas.drawLine(cx, cy + d / 2, cx + d, cy - d / 2, paint)
    }
}
