/*
 * Paints a full-size backdrop from stacked shaders: a vertical base gradient, a violet glow at the
 * lower right, an accent aura near the top tinted by the connection state, and a repeating dot
 * grid that fades toward the bottom. rebuild computes every shader from the current size, palette
 * and state, and onDraw only fills rectangles with them. Shaders are rebuilt on size change, on
 * attach and when state changes to a different value. The dot tile bitmap is recycled whenever it
 * is replaced and on detach.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.max

class OrbitBackdrop(context: Context, private val palette: AppAppearance.Palette) : View(context) {

    private val density = resources.displayMetrics.density
    private val light = palette.lighting == Sculpt.LIGHT_LIGHTING

    var state: OrbitDialView.State = OrbitDialView.State.DISCONNECTED
        set(value) {
            // Assigning the same value returns early and skips the shader rebuild and the redraw.
            if (field == value) return
            field = value
            rebuild()
            invalidate()
        }

    private val basePaint = Paint()
    private val auraPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sidePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val fadePaint = Paint()
    private var gridTile: Bitmap? = null

    private val accent: Int
        get() = when (state) {
            OrbitDialView.State.CONNECTED -> palette.connected
            OrbitDialView.State.CONNECTING -> palette.primary
            OrbitDialView.State.DEGRADED -> palette.amber
            OrbitDialView.State.FAILED -> palette.danger
            OrbitDialView.State.DISCONNECTED -> palette.neonBlue
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    private fun rebuild() {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout, the width and height are zero, so nothing is built. onSizeChanged calls
        // rebuild again once the view has a size.
        if (w <= 0f || h <= 0f) return
        val accentNow = accent

        val bottomTint = ColorUtils.blendARGB(
            palette.canvas,
            if (light) palette.violet else palette.neonViolet, if (light) 0.06f else 0.10f
        )
        val topTint = ColorUtils.blendARGB(palette.canvas, accentNow, if (light) 0.04f else 0.05f)
        basePaint.shader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(topTint, palette.canvas, bottomTint),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )

        val auraAlpha = if (light) 0.20f else 0.30f
        // The aura radius follows the larger of the width and 55% of the height. At 1080×2340 that
        // is max(1080, 1287) × 0.78 ≈ 1004 px, centred at 28% of the height.
        val auraRadius = max(w, h * 0.55f) * 0.78f
        auraPaint.shader = RadialGradient(
            w / 2f, h * 0.28f, auraRadius,
            intArrayOf(
                ColorUtils.setAlphaComponent(accentNow, (auraAlpha * 255).toInt()),
                ColorUtils.setAlphaComponent(accentNow, (auraAlpha * 0.35f * 255).toInt()),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )

        val sideAlpha = if (light) 0.10f else 0.16f
        sidePaint.shader = RadialGradient(
            w * 0.92f, h * 0.88f, w * 0.85f,
            intArrayOf(
                ColorUtils.setAlphaComponent(palette.violet, (255 * sideAlpha).toInt()),
                Color.TRANSPARENT
            ),
            null,
            Shader.TileMode.CLAMP
        )

        // The grid uses one dot per square tile 22dp across, never smaller than 8 px. At density 3
        // the tile is 66 px, with a dot of radius 2.7 px at its centre.
        val cell = (22f * density).toInt().coerceAtLeast(8)
        val tile = Bitmap.createBitmap(cell, cell, Bitmap.Config.ARGB_8888)
        val tileCanvas = Canvas(tile)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (light) Sculpt.withAlpha(Color.BLACK, 0.10f) else Sculpt.withAlpha(Color.WHITE, 0.10f)
        }
        tileCanvas.drawCircle(cell / 2f, cell / 2f, density * 0.9f, dot)
        // The old tile is recycled only after the new one exists, and the shader below is pointed
        // at the new bitmap.
        gridTile?.recycle()
        gridTile = tile
        gridPaint.shader = BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

        // DST_OUT removes existing pixels in proportion to this gradient's alpha. The grid stays
        // whole over the top 30% of the height, fades out between 30% and 80%, and is fully erased
        // below that.
        fadePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        fadePaint.shader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK),
            floatArrayOf(0f, 0.30f, 0.80f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        canvas.drawRect(0f, 0f, w, h, basePaint)
        canvas.drawRect(0f, 0f, w, h, sidePaint)
        canvas.drawRect(0f, 0f, w, h, auraPaint)

        // The grid and its fade are drawn into an offscreen layer, so DST_OUT erases only grid
        // dots and not the base, side and aura fills already drawn.
        val save = canvas.saveLayer(0f, 0f, w, h, null)
        canvas.drawRect(0f, 0f, w, h, gridPaint)
        canvas.drawRect(0f, 0f, w, h, fadePaint)
        canvas.restoreToCount(save)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilding on attach replaces the tile that detach recycled.
        rebuild()
    }

    override fun onDetachedFromWindow() {
        gridTile?.recycle()
        gridTile = null
        super.onDetachedFromWindow()
    }
}
