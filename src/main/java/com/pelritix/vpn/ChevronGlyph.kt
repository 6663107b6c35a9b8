/*
 * Draws a right-pointing chevron as two round-capped strokes in one fixed colour, sized from the
 * screen density rather than from the view's bounds.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Right-pointing chevron. */
private class ChevronGlyph(
    context: Context,
    private val color: Int,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        paint.color = color
        paint.strokeWidth = 1.6f * density
        // The centre sits 1dp left; the strokes span 3.6dp wide and 7.2dp tall, so the tip lands
        // 0.8dp right of centre.
        val cx = width / 2f - density
        val cy = height / 2f
        val half = 3.6f * density / 2
        canvas.drawLine(cx - half, cy - 2 * half, cx + half, cy, paint)
        canvas.drawLine(cx + half, cy, cx - half, cy + 2 * half, paint)
    }
}
