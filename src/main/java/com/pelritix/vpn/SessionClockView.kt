package com.pelritix.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Live session clock. Shows the elapsed session time as a segmented `HH : MM : SS` clock
 * in the app's monospace, so each digit pair holds a fixed width. Leading zero units fade
 * so the clock reads cleanly for short sessions while every unit stays anchored in place.
 *
 * Below the clock sit two independent pieces:
 *  - [MinuteBar] — a thin track under the clock that fills across each 60 s cycle and
 *    snaps back.
 *  - an optional [caption] — the status line beneath (or, when no override is set and no
 *    session is running, the "Not connected" fallback).
 *
 * The owner feeds it the elapsed milliseconds via [setElapsed]; a negative value means
 * "no live session" and collapses to a faded `00:00:00` + Not connected.
 */
class SessionClockView(
    context: Context,
    private val palette: AppAppearance.Palette,
) : LinearLayout(context) {

    companion object {
        // Alpha for units that are zero or not live.
        private const val MUTED_ALPHA = 0.32f

        /** The card's title ("SESSION TIME" in English, the Farsi/Chinese equivalent otherwise). */
        fun title(): String = when (AppLanguage.current()) {
            "fa" -> "مدت اتصال"
            "zh" -> "连接时长"
            else -> "SESSION TIME"
        }

        fun averageLabel(): String = when (AppLanguage.current()) {
            "fa" -> "میانگین"
            "zh" -> "平均"
            else -> "Avg"
        }

        private fun idleText() = when (AppLanguage.current()) {
            "fa" -> "متصل نیستید"
            "zh" -> "未连接"
            else -> "Not connected"
        }

        // Labels under the hours, minutes and seconds digits, in that order.
        private fun unitLabel(kind: Int) = when (AppLanguage.current()) {
            "fa" -> arrayOf("ساعت", "دقیقه", "ثانیه")[kind]
            "zh" -> arrayOf("时", "分", "秒")[kind]
            else -> arrayOf("HOURS", "MINUTES", "SECONDS")[kind]
        }
    }

    private val density = resources.displayMetrics.density
    private val hoursDigits = digits()
    private val minutesDigits = digits()
    private val secondsDigits = digits()
    private val bar = MinuteBar(context, palette)
    private val caption = TextView(context).apply {
        textSize = if (AppLanguage.current() == "en") 12.5f else 14f
        setTextColor(palette.muted)
        gravity = Gravity.CENTER
        typeface = Typefaces.regular(context)
        visibility = GONE
    }

    private var active = false

    init {
        orientation = VERTICAL

        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            // Keep the clock left-to-right even when the UI language is right-to-left.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        // Indices 0, 1 and 2 select hours, minutes and seconds from unitLabel; any other index is
        // out of range.
        row.addView(cell(hoursDigits, unitLabel(0)), cellParams())
        row.addView(colon(), colonParams())
        row.addView(cell(minutesDigits, unitLabel(1)), cellParams())
        row.addView(colon(), colonParams())
        row.addView(cell(secondsDigits, unitLabel(2)), cellParams())
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val barLp = LayoutParams(LayoutParams.MATCH_PARENT, dp(3)).apply {
            topMargin = dp(12)
            leftMargin = dp(6)
            rightMargin = dp(6)
        }
        addView(bar, barLp)

        addView(
            caption,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            },
        )

        // This relies on bar and caption already being built, which holds because they are
        // declared above this block. It starts the view in the idle state: a faded 00:00:00, an
        // empty bar and the idle caption.
        setElapsed(-1)
    }

    private fun dp(value: Int) = (value * density).roundToInt()

    /** Advance (or clear) the clock. `ms < 0` = no live session. */
    fun setElapsed(ms: Long) {
        active = ms >= 0
        // Integer division drops partial seconds, so 59,999 ms reads 00:00:59. Hours are not
        // wrapped: "%02d" only pads, so 100 h shows three digits.
        val s = if (active) ms / 1000 else 0L
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60

        hoursDigits.text = two(h)
        minutesDigits.text = two(m)
        secondsDigits.text = two(sec)

        // Leading units fade when zero; the seconds unit reads full-strength whenever a
        // session is live — in the connected colour then, neutral ink otherwise.
        hoursDigits.alpha = if (active && h != 0L) 1f else MUTED_ALPHA
        // Once hours are non-zero, minutes stay full strength even at 00, as in 01:00:05.
        minutesDigits.alpha = if (active && (h != 0L || m != 0L)) 1f else MUTED_ALPHA
        secondsDigits.alpha = if (active) 1f else MUTED_ALPHA
        hoursDigits.setTextColor(palette.ink)
        minutesDigits.setTextColor(palette.ink)
        secondsDigits.setTextColor(if (active) palette.connectedText else palette.ink)

        // Idle snaps the bar back empty; live, it shows the position within the current minute.
        bar.setProgress(if (active) (ms % 60000) / 60000f else 0f, active)
        // Going idle clears any caption override, so setCaption falls back to the idle text.
        if (!active) setCaption(null)
    }

    /**
     * Swap the caption beneath the clock. `null` falls back to the idle "Not connected"
     * while no session is running and hides entirely once one is.
     */
    fun setCaption(text: String?) {
        // An explicit empty string hides the caption just like a null does while live.
        val next = text ?: if (active) "" else idleText()
        // Text is only reassigned when it changes, so the per-second feed does not reset an
        // unchanged caption.
        if (caption.text.toString() != next) caption.text = next
        caption.visibility = if (next.isEmpty()) GONE else VISIBLE
    }

    /**
     * Locale.US keeps the digits Western Arabic even when the default locale would format them in
     * another script.
     */
    private fun two(value: Long) = String.format(Locale.US, "%02d", value)

    // Bold monospace digits so a rolling "9" -> "10" never nudges its neighbours.
    private fun digits() = TextView(context).apply {
        textSize = 32f
        gravity = Gravity.CENTER
        includeFontPadding = false
        typeface = Typeface.create(Typefaces.mono(context), Typeface.BOLD)
        setTextColor(palette.ink)
        text = "00"
    }

    /** A digit pair over its small unit label. */
    private fun cell(digits: TextView, unit: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(digits, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(
                TextView(context).apply {
                    text = unit
                    textSize = if (AppLanguage.current() == "en") 11f else 13f
                    setTextColor(palette.muted)
                    gravity = Gravity.CENTER
                    letterSpacing = if (AppLanguage.current() == "en") 0.10f else 0f
                    typeface = Typefaces.regular(context)
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(4)
                },
            )
        }

    /** The muted `:` between units, slightly raised to line up with the digits. */
    private fun colon(): TextView = TextView(context).apply {
        text = ":"
        textSize = 28f
        includeFontPadding = false
        gravity = Gravity.CENTER
        setTextColor(palette.muted)
        alpha = 0.55f
        translationY = -dp(9).toFloat()
    }

    /**
     * Zero width with weight 1 gives the three cells equal shares of the row, so each unit keeps
     * its place whatever its digits.
     */
    private fun cellParams() = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    private fun colonParams() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    /**
     * The minute-rhythm meter: a rounded track with a fill that ramps across one 60 s cycle
     * and snaps back. Idle it rests empty; live, each feed glides the fill one second's worth
     * forward over one second.
     */
    private class MinuteBar(context: Context, private val palette: AppAppearance.Palette) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private var shown = 0f
        private var live = false
        private var anim: ValueAnimator? = null

        fun setProgress(target: Float, active: Boolean) {
            live = active
            // Cancel before either branch, so a glide still running from the previous feed cannot
            // overwrite the snapped value on its next update.
            anim?.cancel()
            // Idle, or wrapping back to the start of a minute, snaps; a live forward tick glides.
            if (!active || target < shown) {
                shown = target
                invalidate()
                return
            }
            // The glide starts at the fed position and runs one second ahead of it, capped at a
            // full track. For example, 30,500 ms gives 0.508, gliding to 0.525 over 1 s.
            anim = ValueAnimator.ofFloat(target, (target + 1f / 60f).coerceAtMost(1f)).apply {
                duration = 1000L
                interpolator = LinearInterpolator()
                addUpdateListener {
                    shown = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val radius = h / 2f
            paint.color = palette.muted
            // Alpha must be set after color, because setting the color replaces the alpha too.
            paint.alpha = 45
            rect.set(0f, 0f, w, h)
            canvas.drawRoundRect(rect, radius, radius, paint)
            // With a target of 0 at the top of a minute, nothing is filled until the glide moves
            // past 0.
            if (live && shown > 0f) {
                // The fill uses the connected colour and is at least as wide as it is tall.
                paint.color = palette.connected
                // Restore full opacity that the track pass lowered.
                paint.alpha = 255
                rect.set(0f, 0f, (w * shown).coerceAtLeast(h), h)
                canvas.drawRoundRect(rect, radius, radius, paint)
            }
        }

        // Stop any running animation once the view leaves the window; the next live feed
        // starts a fresh one.
        override fun onDetachedFromWindow() {
            anim?.cancel()
            anim = null
            super.onDetachedFromWindow()
        }
    }
}
