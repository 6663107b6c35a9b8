/*
 * Builds a horizontal row of equal-width tappable cells, one per Entry, each showing a glyph
 * stacked over a one-line caption. Each cell draws its frame through Sculpt and swaps that frame
 * whenever its pressed state changes. A tap plays a context-click haptic and then runs the entry's
 * callback. All sizes pass through px, so they scale with screen density.
 */
package com.pelritix.vpn

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

class OrbitActionBar(
    context: Context,
    private val palette: AppAppearance.Palette,
    entries: List<Entry>
) : LinearLayout(context) {

    enum class Glyph { LOG, SPLIT, SCAN }

    data class Entry(
        val caption: String,
        val glyph: Glyph,
        val onClick: () -> Unit
    )

    init {
        orientation = HORIZONTAL
        val density = resources.displayMetrics.density
        val baseFill = Sculpt.blend(palette.surface, palette.ink, 0.025f)

        entries.forEachIndexed { index, entry ->
            val cell = object : FrameLayout(context) {
                // The frame is rebuilt on every pressed change, so a held cell shows a recessed
                // fill and a primary-tinted outline. Only this path passes pressedState; the
                // resting background set below leaves it at its default.
                override fun setPressed(pressed: Boolean) {
                    super.setPressed(pressed)
                    val fill = if (pressed) Sculpt.recess(baseFill, 0.1f) else baseFill
                    background = Sculpt.sculptedBackground(
                        density,
                        fill,
                        18,
                        if (pressed) Sculpt.withAlpha(palette.primary, 0.35f) else Sculpt.withAlpha(palette.ink, 0.085f),
                        pressedState = pressed
                    )
                }
            }
            cell.background = Sculpt.sculptedBackground(
                density,
                baseFill,
                18,
                Sculpt.withAlpha(palette.ink, 0.085f)
            )
            cell.isClickable = true
            cell.isFocusable = true
            cell.contentDescription = entry.caption
            cell.setOnClickListener {
                cell.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                entry.onClick()
            }

            val inner = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
            }
            val glyph = GlyphView(context, entry.glyph, palette.muted)
            inner.addView(glyph, LayoutParams(px(19), px(19)))

            val label = TextView(context).apply {
                text = entry.caption
                textSize = 8.5f
                setTextColor(Sculpt.withAlpha(palette.muted, 0.95f))
                // spacing returns 0 outside English, so the 0.11 tracking applies only to English
                // captions. Other languages get a widened line-height multiplier instead.
                letterSpacing = spacing(0.11f)
                typeface = Typefaces.medium(context)
                if (AppLanguage.current() != "en") setLineSpacing(0f, Typefaces.lineHeightMult())
                // Long captions end in an ellipsis rather than wrapping to a second line.
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
            }
            inner.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = px(5)
            })
            cell.addView(inner, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))

            // A width of 0 with weight 1 splits the row evenly among the entries. The 9dp gap goes
            // only before each cell after the first, so three entries give two gaps and no outer
            // margin.
            addView(cell, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                if (index != 0) leftMargin = px(9)
            })
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 19dp gives 52.25, which becomes 52, and 9dp
     * gives 24.75, which becomes 25.
     */
    private fun px(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()
}
