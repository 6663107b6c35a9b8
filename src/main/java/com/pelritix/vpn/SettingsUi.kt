/*
 * Builds the settings screen's views in code from a Palette: a group caption, an account card with
 * an optional premium pill and action row, and a sign-out button. Every text view goes through
 * settingsText, so the language-dependent line spacing and the typeface choice are applied in one
 * place. dpPx converts all sizes from dp. settingsAlpha derives the translucent fills and strokes
 * from the palette's opaque colors. The card shows its optional parts only when their arguments
 * are non-blank, so callers shape the layout purely through the nullable parameters.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelritix.vpn.AppAppearance.Palette

/**
 * Keeps the RGB channels of color and replaces only its alpha. Alpha is clamped to 0..1 before
 * scaling, so 0.22f gives (0.22*255).toInt() = 56 and 1.5f acts as 1f, giving 255.
 */
fun settingsAlpha(color: Int, alpha: Float): Int {
  return Color.argb(
    (alpha.coerceIn(0f, 1f) * 255).toInt(),
    Color.red(color),
    Color.green(color),
    Color.blue(color)
  )
}

/**
 * Truncates rather than rounds: 3 dp at density 1.5 is 4.5 and becomes 4 px.
 */
internal fun Context.dpPx(value: Int): Int {
  return (value * resources.displayMetrics.density).toInt()
}

/**
 * Base factory for text views. TextView reads sizeSp as sp, and medium chooses between the two
 * Typefaces weights.
 */
internal fun settingsText(context: Context, text: String, sizeSp: Float, color: Int, medium: Boolean): TextView {
  return TextView(context).apply {
    this.text = text
    textSize = sizeSp
    setTextColor(color)
    // Non-English text uses the typeface's line-height multiplier.
    if (AppLanguage.current() != "en") setLineSpacing(0f, Typefaces.lineHeightMult())
    typeface = if (medium) Typefaces.medium(context) else Typefaces.regular(context)
  }
}

fun settingsGroupCaption(context: Context, palette: Palette, text: String): TextView = settingsText(context, text, 12f, palette.muted, true).apply {
  // Letter spacing only for English.
  if (AppLanguage.current() == "en") letterSpacing = 0.1f
  setPadding(context.dpPx(6), 0, 0, 0)
}

fun settingsAccountCard(
  context: Context,
  palette: Palette,
  username: String,
  expiryLine: String,
  usageLine: String?,
  premiumLabel: String? = null,
  actionLabel: String? = null,
  onAction: (() -> Unit)? = null
): LinearLayout {
  // The card is a vertical stack. The header row is always added; the divider and action row are
  // added only when both actionLabel and onAction are usable.
  return LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      intArrayOf(settingsAlpha(palette.primary, 0.22f), settingsAlpha(palette.violet, 0.14f))
    ).apply {
      cornerRadius = context.dpPx(24).toFloat()
      setStroke(context.dpPx(1), settingsAlpha(palette.primary, 0.35f))
    }
    // Clips the children, including the action row's ripple foreground, to the rounded outline of
    // the gradient background.
    clipToOutline = true

    // The avatar letter is the first non-space character, uppercased, so "  alex" gives "A". An
    // empty or all-space username gives "?".
    val initial = username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(context.dpPx(16), context.dpPx(16), context.dpPx(16), context.dpPx(16))

      addView(TextView(context).apply {
        text = initial
        textSize = 24f
        gravity = Gravity.CENTER
        setTextColor(palette.primaryContainer)
        typeface = Typefaces.medium(context)
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(palette.primary)
        }
      }, LinearLayout.LayoutParams(context.dpPx(56), context.dpPx(56)))

      // Width 0 with weight 1 lets this column take all the width left after the 56 dp avatar and
      // its 14 dp start margin.
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // A single line with an end ellipsis keeps a long username from making the header taller.
        addView(settingsText(context, username, 18f, palette.ink, true).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END })
        // The pill sits between the name and the expiry line, and is added only when the label has
        // visible text.
        if (!premiumLabel.isNullOrBlank()) {
          addView(settingsPremiumPill(context, palette, premiumLabel), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          ).apply { topMargin = context.dpPx(6) })
        }
        addView(settingsText(context, expiryLine, 13f, palette.muted, false), LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = context.dpPx(3) })
        if (!usageLine.isNullOrBlank()) {
          addView(settingsText(context, usageLine, 13f, palette.primaryText, true), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          ).apply { topMargin = context.dpPx(3) })
        }
      }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginStart = context.dpPx(14)
      })
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

    // Returns from apply only, so the card is still returned without a divider or action row. A
    // label without a callback, or a callback without a label, shows no action.
    if (actionLabel.isNullOrBlank() || onAction == null) return@apply

    // The divider's height is a raw 1 px rather than dp, and it is inset 16 dp on both sides.
    addView(View(context).apply {
      setBackgroundColor(settingsAlpha(palette.primary, 0.25f))
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
      marginStart = context.dpPx(16)
      marginEnd = context.dpPx(16)
    })

    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(context.dpPx(16), context.dpPx(14), context.dpPx(16), context.dpPx(14))
      isClickable = true
      isFocusable = true
      contentDescription = actionLabel

      // Ripple across the whole row.
      val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
      // Setting the ripple as foreground draws it over the row's children. The TypedArray is
      // recycled as soon as the drawable has been read.
      foreground = attrs.getDrawable(0)
      attrs.recycle()

      // onAction cannot be null here because of the early return above.
      setOnClickListener { onAction() }

      addView(settingsText(context, actionLabel, 14.5f, palette.primaryText, true),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      // In RTL layouts the chevron is rotated to point the other way.
      val arrow = settingsText(context, "\u203A", 24f, palette.muted, false).apply {
        gravity = Gravity.CENTER
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) rotation = 180f
      }
      // A fixed 24 dp width keeps the chevron column the same size whatever the label length.
      addView(arrow, LinearLayout.LayoutParams(context.dpPx(24), LinearLayout.LayoutParams.WRAP_CONTENT))
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
  }
}

/**
 * Builds an amber-tinted rounded pill holding a star and the label; the container carries the
 * label as its contentDescription.
 */
private fun settingsPremiumPill(context: Context, palette: Palette, label: String): LinearLayout {
  return LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(context.dpPx(10), context.dpPx(4), context.dpPx(12), context.dpPx(4))
    background = GradientDrawable().apply {
      setColor(settingsAlpha(palette.amber, 0.16f))
      cornerRadius = context.dpPx(12).toFloat()
      setStroke(context.dpPx(1), settingsAlpha(palette.amber, 0.55f))
    }
    contentDescription = label

    // The star is decorative; the pill's label carries the meaning.
    addView(TextView(context).apply {
      text = "\u2B50"
      textSize = 11f
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
      marginEnd = context.dpPx(6)
    })
    addView(settingsText(context, label, 12f, palette.amberText, true).apply {
      // Letter spacing only for English.
      if (AppLanguage.current() == "en") letterSpacing = 0.04f
    })
  }
}

/**
 * Built on settingsText: centered text at least 56 dp tall, with a faint error-colored fill and a
 * stronger error stroke. The text doubles as the contentDescription, and each click calls onClick.
 */
fun settingsSignOutButton(context: Context, palette: Palette, text: String, onClick: () -> Unit): TextView {
  return settingsText(context, text, 16f, palette.error, true).apply {
    gravity = Gravity.CENTER
    minimumHeight = context.dpPx(56)
    background = GradientDrawable().apply {
      setColor(settingsAlpha(palette.error, 0.1f))
      cornerRadius = context.dpPx(18).toFloat()
      setStroke(context.dpPx(1), settingsAlpha(palette.error, 0.45f))
    }
    isClickable = true
    isFocusable = true
    contentDescription = text
    setOnClickListener { onClick() }
  }
}
