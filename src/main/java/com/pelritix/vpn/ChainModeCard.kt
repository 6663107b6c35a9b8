/*
 * Builds a vertical card of up to two stacked rows: an optional selector row (glyph, caption,
 * value pill) and the toggle row, with a one-pixel divider between them. All state lives in
 * private fields, and every setter funnels into one of three repaint paths: setArmed repaints the
 * toggle row, badge, card background and accessibility text; paintMode repaints the selector row;
 * applyRipples rebuilds the press ripples when row visibility changes. setInner, setOuterSummary
 * and setUnavailable record their value and then call setArmed(armed), so the armed flag is kept
 * and only the display changes. Tapping the toggle row flips armed and reports it through
 * onToggle, while tapping the selector row only calls onModeClick and leaves the caller to push
 * the new value back.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The "QUAVINOR OVER WARP" card: a one-tap toggle row that arms or disarms
 * chaining the inner tunnel through WARP.
 *
 * It can carry a selector row above the toggle: a small glyph, a caption,
 * then the chosen value in a sculpted pill with a trailing chevron, the whole
 * row tappable. With a blank caption the row takes no room at all.
 *
 * Callers drive it with the tunnel state ([setArmed], [setOuterSummary]),
 * availability ([setUnavailable]), the inner tunnel name ([setInner]) and the
 * selector row's state ([setMode], [setModeValue]).
 *
 * Every paint uses [palette] (see [AppAppearance.Palette]).
 */
class ChainModeCard(
    context: Context,
    private val palette: AppAppearance.Palette,
    private val onToggle: (Boolean) -> Unit,
    private val onModeClick: () -> Unit = {},
) : LinearLayout(context) {

    // Selector row views, added in this child order: glyph, caption, then the pill holding the
    // value text and its chevron.
    private val modeRow = LinearLayout(context)
    private val modeGlyph = ModeGlyphView(context, palette.violet)
    private val modeTitleView = TextView(context)
    private val modePill = LinearLayout(context)
    private val modeValueView = TextView(context)
    private val modeChevron = ModeChevronView(context)
    // One-pixel rule between the rows; setMode and setChainVisible keep it visible only while both
    // rows are visible.
    private val divider = View(context)

    // Toggle row views: link glyph, a title and subtitle column, and the state badge at the end.
    private val chainRow = LinearLayout(context)
    private val icon = ChainGlyphView(context, palette.violet)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private val badgeView = TextView(context)

    /** The selector row is shown only when [setMode] was given a non-blank title. */
    private var modeVisible = false
    // When false, the click listener ignores taps, and paintMode drops the chevron and makes the
    // row non-clickable.
    private var modeEditable = true

    /**
     * Whether the selector row is usable. Together with [modeEditable] it
     * decides whether the row is live (clickable, violet); an inapplicable row
     * is also dimmed.
     */
    private var modeApplicable = true
    // Raw title from the last non-blank setMode, kept without upper-casing for the content
    // description.
    private var modeTitle = ""

    /**
     * Whether the QUAVINOR OVER WARP toggle row is shown. [setChainVisible]
     * flips it without touching [modeVisible], so the selector row can stay
     * while the toggle is hidden.
     */
    private var chainVisible = true

    /** Inner tunnel name and outer transport summary used in the title and armed subtitle. */
    private var innerName = "QUAVINOR"
    // Until setOuterSummary is called, this default fills the second slot of the armed subtitle.
    private var outerSummary = "auto transport"

    // Reads the flag that setMode last set, so it stays true even if the toggle row is hidden.
    val isModeVisible: Boolean get() = modeVisible
    // Starts false, so until setUnavailable is called the badge reads N/A and the row is never
    // painted live, even when armed.
    private var applicable = false
    // Non-null means the card is disabled and this text takes the subtitle's place.
    private var unavailableReason: String? = null
    // Flipped by a tap on the toggle row or set from outside through setArmed; read back through
    // isArmed.
    private var armed = false

    // Converts dp to whole pixels with the screen density, rounding to nearest; e.g. px(13) at
    // density 2.75 is 35.75, which becomes 36.
    private fun px(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    init {
        orientation = VERTICAL

        // Selector row: a caption, then the chosen value in a sculpted pill
        // with a trailing chevron, the whole row tappable. Height is fixed and
        // the pill clamps its value.
        modeRow.orientation = HORIZONTAL
        modeRow.gravity = Gravity.CENTER_VERTICAL
        modeRow.setPaddingRelative(px(13), 0, px(14), 0)
        modeRow.visibility = GONE
        // Taps are also blocked by paintMode turning clickability off when the row is not live;
        // this check covers an editable flag of false on its own.
        modeRow.setOnClickListener {
            if (!modeEditable) return@setOnClickListener
            modeRow.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onModeClick()
        }
        // Same 34dp square as the toggle row's icon, so both captions start at the same offset.
        modeRow.addView(modeGlyph, LayoutParams(px(34), px(34)))

        // Captions are letter-spaced; non-English text gets the extra line height.
        modeTitleView.textSize = 11f
        modeTitleView.setLetterSpacing(0.10f.spacing())
        modeTitleView.typeface = Typefaces.medium(context)
        if (AppLanguage.current() != "en") modeTitleView.setLineSpacing(0f, Typefaces.lineHeightMult())
        modeTitleView.isSingleLine = true
        modeTitleView.ellipsize = TextUtils.TruncateAt.END
        modeRow.addView(
            modeTitleView,
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = px(11); marginEnd = px(10) },
        )
        modePill.orientation = HORIZONTAL
        modePill.gravity = Gravity.CENTER_VERTICAL
        modePill.setPaddingRelative(px(11), px(5), px(9), px(5))
        // The value text can run long once translated: the pill hugs it up to
        // a capped width and ellipsizes past that.
        modeValueView.textSize = 11f
        modeValueView.typeface = Typefaces.medium(context)
        if (AppLanguage.current() != "en") modeValueView.setLineSpacing(0f, Typefaces.lineHeightMult())
        modeValueView.isSingleLine = true
        modeValueView.ellipsize = TextUtils.TruncateAt.END
        // Caps the value at 168dp so a long value is truncated inside the pill rather than pushing
        // the pill off the row.
        modeValueView.maxWidth = px(168)
        modePill.addView(modeValueView)
        modePill.addView(modeChevron, LayoutParams(px(9), px(9)).apply { marginStart = px(6) })
        modeRow.addView(
            modePill,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
        )
        // Fixed 38dp height; the row is built GONE and only setMode can show it.
        addView(modeRow, LayoutParams(LayoutParams.MATCH_PARENT, px(38)))

        divider.visibility = GONE
        addView(
            divider,
            LayoutParams(LayoutParams.MATCH_PARENT, 1).apply {
                marginStart = px(13); marginEnd = px(13)
            },
        )

        chainRow.orientation = HORIZONTAL
        chainRow.gravity = Gravity.CENTER_VERTICAL
        chainRow.setPadding(px(13), px(6), px(14), px(6))
        chainRow.isClickable = true
        chainRow.isFocusable = true
        // isEnabled here is the card's own flag, which setUnavailable turns off while a reason is
        // set.
        chainRow.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            chainRow.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // setArmed runs before onToggle, so by the time the callback receives the new value,
            // isArmed and the painting already match it.
            setArmed(!armed)
            onToggle(armed)
        }
        chainRow.addView(icon, LayoutParams(px(34), px(34)))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        // Placeholder title until setInner replaces it with the current inner tunnel name.
        titleView.text = Strings.t("QUAVINOR OVER WARP")
        titleView.textSize = 11f
        titleView.setLetterSpacing(0.10f.spacing())
        titleView.typeface = Typefaces.medium(context)
        if (AppLanguage.current() != "en") titleView.setLineSpacing(0f, Typefaces.lineHeightMult())
        titleView.isSingleLine = true
        subtitleView.textSize = 9.5f
        subtitleView.isSingleLine = true
        subtitleView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(titleView)
        texts.addView(
            subtitleView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = px(1) },
        )
        // Weight 1 lets the text column take the spare width, which keeps the badge pinned at the
        // end.
        chainRow.addView(
            texts,
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = px(11)
                if (AppLanguage.current() != "en") marginEnd = px(14)
            },
        )

        badgeView.textSize = 8.5f
        badgeView.setLetterSpacing(0.12f.spacing())
        badgeView.typeface = Typefaces.medium(context)
        badgeView.gravity = Gravity.CENTER
        badgeView.setPadding(px(9), px(4), px(9), px(4))
        chainRow.addView(badgeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Starts at 56dp; setMode changes this same LayoutParams object to 50dp when the selector
        // row appears, so it must exist before setMode runs.
        addView(chainRow, LayoutParams(LayoutParams.MATCH_PARENT, px(56)))

        // Paints the initial state: the toggle row, background and badge off; the selector pill;
        // and ripples for a visible toggle row with no selector above it.
        setArmed(false)
        paintMode()
        applyRipples()
    }

    /**
     * Shows the selector row above the toggle. Passing a null/blank title
     * removes the whole row.
     */
    fun setMode(title: String?, value: String, editable: Boolean, applicable: Boolean = true) {
        val shown = !title.isNullOrBlank()
        // True only when the row's visibility actually changes; setMode uses it to rebuild ripples
        // only then.
        val visibilityChanged = shown != modeVisible
        modeVisible = shown
        modeEditable = editable
        modeApplicable = applicable
        modeRow.visibility = if (shown) VISIBLE else GONE
        // The divider only separates two visible rows.
        divider.visibility = if (shown && chainVisible) VISIBLE else GONE
        // The chain row is a little shorter while the selector row sits above it.
        val chainHeight = px(if (shown) 50 else 56)
        val chainParams = chainRow.layoutParams
        // Only reassigns the params when the height differs, e.g. the first visible call moves
        // 56dp to 50dp and later calls leave it alone.
        if (chainParams != null && chainParams.height != chainHeight) {
            chainParams.height = chainHeight
            chainRow.layoutParams = chainParams
        }
        if (shown) {
            // shown implies title is non-null, so the !! cannot throw here.
            modeTitle = title!!
            // English captions are shown upper-cased; other languages as given.
            modeTitleView.text = (if (AppLanguage.current() == "en") title.uppercase(Locale.ROOT) else title)
            // When the row is hidden the old value and caption are left in place and simply not
            // displayed.
            modeValueView.text = value
        }
        paintMode()
        // The ripple corners depend on which rows are shown.
        if (visibilityChanged) applyRipples()
    }

    /**
     * Shows or hides the QUAVINOR OVER WARP toggle row without touching
     * [modeVisible], so the selector row can stay on its own.
     */
    fun setChainVisible(visible: Boolean) {
        // Returns early on no change, so ripples are not rebuilt needlessly.
        if (chainVisible == visible) return
        chainVisible = visible
        chainRow.visibility = if (visible) VISIBLE else GONE
        divider.visibility = if (modeVisible && visible) VISIBLE else GONE
        applyRipples()
    }

    /**
     * Updates only the chosen value, leaving enablement, tap handling and the
     * row's height untouched. Does nothing while the row is hidden or the
     * value is unchanged.
     */
    fun setModeValue(value: String) {
        // Compares the displayed text as a string, so setting the same value again skips the
        // repaint.
        if (!modeVisible || modeValueView.text.toString() == value) return
        modeValueView.text = value
        paintMode()
    }

    /** Paints the selector row from the current palette and state. */
    private fun paintMode() {
        val density = resources.displayMetrics.density
        // A row is live only when both editable and applicable; either one false locks it.
        val live = modeEditable && modeApplicable
        modeGlyph.setActive(live)
        modeTitleView.setTextColor(palette.muted)
        modeValueView.setTextColor(if (live) palette.violetText else palette.muted)
        // A live row wears the chevron and a violet rim; a locked one drops the
        // chevron and gets an ink rim.
        modeChevron.setColor(palette.violetText)
        modeChevron.visibility = if (live) VISIBLE else GONE
        val pillFill = Sculpt.recess(palette.surface, 0.16f)
        modePill.background = Sculpt.sculptedBackground(
            density, pillFill, 999,
            Sculpt.withAlpha(if (live) palette.violet else palette.ink, if (live) 0.40f else 0.10f),
        )
        divider.setBackgroundColor(Sculpt.withAlpha(palette.violet, 0.22f))
        // Dimming follows applicability alone: an applicable row that is only non-editable stays
        // at full opacity but cannot be tapped.
        modeRow.alpha = if (modeApplicable) 1f else 0.45f
        modeRow.isClickable = live
        modeRow.isFocusable = live
        // Pairs the raw title with the current value text, and is refreshed on every paint so it
        // follows setModeValue.
        modeRow.contentDescription = "$modeTitle: ${modeValueView.text}"
    }

    /**
     * Sets the press ripples on both rows. Corners shared with a visible
     * neighbouring row are square; outer corners follow the card's rounding.
     */
    private fun applyRipples() {
        // Both rows visible gives the selector row 17dp top and square bottom corners, and the
        // toggle row square top and 17dp bottom corners; with either row alone, its ripple is
        // rounded on all four corners.
        val full = px(17).toFloat()
        val off = 0f
        modeRow.foreground = rippleDrawable(full, if (chainVisible) off else full)
        chainRow.foreground = rippleDrawable(if (modeVisible) off else full, full)
    }

    // The white GradientDrawable is only the ripple mask, so its shape clips the ripple while its
    // colour is never seen; with a null content layer nothing else is drawn.
    private fun rippleDrawable(top: Float, bottom: Float) =
        RippleDrawable(
            ColorStateList.valueOf(Sculpt.withAlpha(palette.violet, 0.14f)),
            null,
            GradientDrawable().apply {
                setColor(Color.WHITE)
                // cornerRadii takes x/y pairs in top-left, top-right, bottom-right, bottom-left
                // order, so the first four floats round the top and the last four the bottom.
                cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
            },
        )

    /**
     * Locks the card when [reason] is non-null; the reason then replaces the
     * subtitle. [applicable] decides whether the badge reads "N/A".
     */
    fun setUnavailable(reason: String?, applicable: Boolean = reason == null) {
        // With the default, a reason alone also marks the card N/A; passing applicable=true with a
        // reason keeps the CHAINED/OFF badge while the row stays locked.
        unavailableReason = reason
        this.applicable = applicable
        // Goes through the overridden setEnabled below, which also ghosts the toggle row.
        isEnabled = reason == null
        setArmed(armed)
    }

    /** Which tunnel the armed chain rides inside WARP; shown in the title. */
    fun setInner(name: String) {
        // Stored first so the setArmed repaint below builds the subtitle and content description
        // from the new name.
        innerName = name
        // English titles are upper-cased; other languages keep the name as given.
        titleView.text = Strings.tf(
            "%s OVER WARP",
            if (AppLanguage.current() == "en") name.uppercase(Locale.ROOT) else name,
        )
        setArmed(armed)
    }

    /** The tunnel name for subtitles: English builds use sentence case. */
    private fun innerLabel(): String =
        if (AppLanguage.current() == "en") innerName.take(1) + innerName.drop(1).lowercase(Locale.ROOT) else innerName

    /** The armed subtitle: the inner tunnel name and the outer transport summary. */
    private fun armedSubtitle(): String = Strings.tf(
        "armed %s inside WARP, %s",
        innerLabel(),
        outerSummary,
    )

    /** Records the outer transport summary shown in the armed subtitle. */
    fun setOuterSummary(summary: String) {
        outerSummary = summary
        setArmed(armed)
    }

    // Stores the flag and repaints the card background, the toggle row texts, the badge and the
    // icon from it, applicable, unavailableReason and the names; it never calls onToggle, so
    // outside state can be set without being echoed back.
    fun setArmed(value: Boolean) {
        armed = value
        // Armed alone is not enough to paint the row live: e.g. armed with applicable false still
        // gets the muted fill and an N/A badge.
        val live = value && applicable
        val density = resources.displayMetrics.density
        // Lifted toward violet when armed and applicable, a near-surface fill otherwise.
        val fillColor = if (live) {
            Sculpt.blend(palette.surface, palette.violet, 0.16f)
        } else {
            Sculpt.blend(palette.surface, palette.ink, 0.02f)
        }
        // This sets the whole card's background, so its fill follows the armed state even across
        // the selector row.
        background = Sculpt.sculptedRipple(
            density, fillColor, 18,
            palette.violet,
            Sculpt.withAlpha(palette.neonViolet, 0.55f),
        )
        titleView.setTextColor(if (live) palette.ink else palette.muted)
        // A reason outranks the armed state, so an armed but locked card shows the reason rather
        // than the armed subtitle.
        subtitleView.text = when {
            unavailableReason != null -> unavailableReason
            value -> armedSubtitle()
            else -> Strings.t("for when neither exit IP is accepted")
        }
        subtitleView.setTextColor(Sculpt.withAlpha(palette.faint, 0.95f))

        // N/A outranks armed, while a locked but applicable card still reads CHAINED or OFF.
        badgeView.text = when {
            !applicable -> Strings.t("N/A")
            armed -> Strings.t("CHAINED")
            else -> Strings.t("OFF")
        }
        badgeView.setTextColor(if (live) palette.violetText else palette.faint)
        val badgeFill = if (live) Sculpt.withAlpha(palette.violet, 0.16f) else Sculpt.recess(palette.surface, 0.16f)
        badgeView.background = Sculpt.sculptedBackground(
            density, badgeFill, 999,
            Sculpt.withAlpha(if (live) palette.violet else palette.ink, if (live) 0.40f else 0.10f),
        )

        // Follows live rather than armed, so the glyph only shows linked while the chain is both
        // armed and applicable.
        icon.setLinked(live)

        chainRow.contentDescription =
            // One whole sentence per state, so each translates as a unit.
            when {
                !applicable -> Strings.tf(
                    "%s over WARP is unavailable: %s",
                    innerLabel(),
                    unavailableReason.orEmpty(),
                )
                // Reached only when applicable but locked, e.g. setUnavailable(reason, applicable
                // = true) while armed.
                armed && unavailableReason != null -> Strings.tf(
                    "%s over WARP enabled, %s",
                    innerLabel(),
                    unavailableReason.orEmpty(),
                )
                armed -> Strings.tf("%s over WARP is on", innerLabel())
                else -> Strings.tf("%s over WARP is off", innerLabel())
            }
    }

    // Mirrors the last value given to setArmed, including one set by a tap before onToggle ran.
    val isArmed: Boolean get() = armed

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only the toggle row follows the card's enabled state; the selector row's clickability
        // and dimming come from paintMode.
        chainRow.isEnabled = enabled
        // A disabled toggle row is ghosted so it visibly can't be pressed.
        chainRow.alpha = if (enabled) 1f else 0.45f
    }
}
