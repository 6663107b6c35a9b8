package com.pelritix.vpn

import android.content.Context
import android.widget.LinearLayout

/** A tappable metric tile (a "sculpted" background that reacts to presses; a tap calls [onClick]). */
class MetricTile(
    context: Context,
    private val palette: AppAppearance.Palette,
    keyText: String,
    private val accent: Int,
    private val accentSecondary: Int = accent,
    private val accentText: Int = accent,
    onClick: () -> Unit
) : LinearLayout(context) {

    private val chart = MetricChartView(context, accent, accentSecondary)
    private val valueView = orbitLabel(context, "0", 21f, palette.ink, mono = true, value = true)
    private val unitView = orbitLabel(context, "B", 9f, Sculpt.withAlpha(palette.faint, 0.95f), mono = true, spacing = 0.08f)
    // The value + unit row, aligned at the bottom.
    private val row = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = android.view.Gravity.BOTTOM
    }

    init {
        orientation = VERTICAL
        background = Sculpt.sculptedRipple(
            resources.displayMetrics.density,
            Sculpt.blend(palette.surface, palette.ink, 0.03f),
            radiusDp = 20,
            tint = accent,
            rimColor = Sculpt.withAlpha(Sculpt.blend(if (AppAppearance.isDark(palette.canvas)) accent else accentText, palette.neonBlue, 0.5f), if (AppAppearance.isDark(palette.canvas)) 0.50f else 0.55f)
        )
        // Bottom padding is 0 because the chart's 4 dp bottom margin closes the tile.
        setPadding(px(context, 13), px(context, 8), px(context, 13), 0)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        // The "orbit" label (letter-spaced capitals).
        addView(orbitLabel(context, keyText, 8.5f, Sculpt.withAlpha(accentText, 0.92f), mono = true, spacing = 0.13f))
        // The value, with its unit right beside it.
        row.addView(valueView)
        row.addView(unitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = px(context, 3)
            bottomMargin = px(context, 3)
        })
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = px(context, 1)
        })
        chart.seed()
        addView(chart, LayoutParams(LayoutParams.MATCH_PARENT, px(context, 16)).apply {
            topMargin = px(context, 3)
            bottomMargin = px(context, 4)
        })
    }

    fun setValue(value: String, unit: String) {
        valueView.text = value
        unitView.text = unit
        fitValueView()
    }

    /**
     * Shrinks the figure so the value + unit row fits the row's width, never going below
     * [VALUE_MIN_SP]. Measuring waits until the view has a real width (post).
     */
    private fun fitValueView() {
        // Before the first layout the row has width 0, so measuring waits for a posted pass; a
        // zero width after that exits without resizing.
        row.post {
            val avail = row.width
            if (avail <= 0) return@post
            // This holds the unit's left margin (3 dp), not its width, and is subtracted
            // separately below.
            val unitW = (unitView.layoutParams as? LayoutParams)?.leftMargin ?: 0
            // Width left for the figure = row − unit − unit margin − the figure's paddings.
            val budget = avail - (if (unitView.width > 0) unitView.width else unitView.paint.measureText(unitView.text.toString()).toInt()) - unitW - valueView.paddingLeft - valueView.paddingRight
            // Each call starts again from 21 sp, so a shorter value can grow back to full size.
            var sp = VALUE_MAX_SP
            // At most 11 tries (21 down to 11 sp). If nothing fits, the text stays at 11 sp and
            // may overflow.
            while (sp >= VALUE_MIN_SP) {
                // The Float setter uses sp units, matching the constants.
                valueView.textSize = sp
                if (valueView.paint.measureText(valueView.text.toString()).toInt() <= budget) return@post
                sp -= VALUE_STEP_SP
            }
        }
    }

    fun push(sample: Float) = chart.push(sample)

    fun resetBars() = chart.reset()

    /** Dims the tile while the metric is inactive. */
    fun dim(active: Boolean) {
        // Alpha applies to the whole tile, including background, label and chart.
        alpha = if (active) 1f else 0.55f
    }

    private companion object {
        /** Largest size of the figure (sp). */
        const val VALUE_MAX_SP = 21f
        /** Floor size the figure never shrinks below (legibility). */
        const val VALUE_MIN_SP = 11f
        /** Shrink step (sp) per pass while the value overflows. */
        const val VALUE_STEP_SP = 1f
    }
}
