package com.pelritix.vpn

import android.content.Context
import android.widget.LinearLayout

/** Onglet métrique tactile (fond « sculpté » par appui ; le tap appelle [onClick]). */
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
    // Ligne valeur + unité, alignées en bas.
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
        // Étiquette « orbite » (capitales espacées).
        addView(orbitLabel(context, keyText, 8.5f, Sculpt.withAlpha(accentText, 0.92f), mono = true, spacing = 0.13f))
        // Valeur, avec son unité collée à côté.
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
     * Réduit la taille du chiffre pour que la ligne valeur+unité tienne dans la largeur de la
     * ligne, sans descendre sous [VALUE_MIN_SP]. On ne mesure qu'une fois que la vue a une vraie
     * largeur (post).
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
            // Largeur disponible pour le chiffre = ligne − unité − marge de l'unité − paddings du chiffre.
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

    /** Atténue la tuile quand la métrique est inactive. */
    fun dim(active: Boolean) {
        // Alpha applies to the whole tile, including background, label and chart.
        alpha = if (active) 1f else 0.55f
    }

    private companion object {
        /** Taille max du chiffre (sp). */
        const val VALUE_MAX_SP = 21f
        /** Taille plancher en deçà de laquelle on ne rétrécit jamais (lisibilité). */
        const val VALUE_MIN_SP = 11f
        /** Pas de réduction (sp) par itération tant que la valeur déborde. */
        const val VALUE_STEP_SP = 1f
    }
}
