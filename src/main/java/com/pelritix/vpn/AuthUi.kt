/*
 * Builds the Android views for the screens shown before sign-in: a loading screen, an
 * update-required screen and a server-unreachable retry screen. Small factories each take the
 * context and palette and return a configured view: text, two button styles, card, icon chip,
 * input field, spinner and error box. The three screen builders pass their content through
 * centeredColumn, which makes the inset-padded root and scroll view, then gives the builder a
 * detached column and a pixel content width to fill. Language is read from AppLanguage on each
 * call, so texts and layout direction follow the setting at build time and nothing is cached.
 * applySystemBars acts only on an activity's window, apart from the view builders.
 */
package com.pelritix.vpn

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * Shared styling primitives for the pre-login gates (auth + update), so the very first
 * screens share one look.
 */
object AuthUi {
    /**
     * True only when AppLanguage reports exactly "fa". Every translated string and the RTL
     * direction in root depend on it, and it is re-read on each call.
     */
    fun isFa(context: Context) = AppLanguage.current(context) == "fa"
    /**
     * Picks one of the two literal strings supplied by the caller; any language other than "fa"
     * gets the English text.
     */
    fun tr(context: Context, en: String, fa: String) = if (isFa(context)) fa else en
    /**
     * Multiplies by display density and truncates toward zero. For example, 14 dp at density 2.625
     * gives 36.75, which becomes 36 px, and 1 dp at density 0.75 becomes 0 px.
     */
    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Integer luma with weights 299/587/114 per thousand; alpha is ignored. For example, a canvas
     * of (18,18,18) gives 18, which is dark, and (200,200,200) gives 200, which is light.
     */
    private fun isDark(color: Int): Boolean {
        val lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
        // A luma of 140 or above counts as light, which makes applySystemBars request dark bar
        // icons.
        return lum < 140
    }

    /**
     * Resolves selectableItemBackground from the context's theme. If the theme does not define it,
     * the result is null and buttons get no press feedback.
     */
    private fun ripple(context: Context): Drawable? {
        val typed = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        val drawable = typed.getDrawable(0)
        // The TypedArray must be recycled once read; the drawable was already taken from it, so
        // recycling does not affect the returned value.
        typed.recycle()
        return drawable
    }

    /**
     * Both bars take the canvas color, and icon contrast follows it: a light canvas gets dark
     * status and navigation icons.
     */
    fun applySystemBars(activity: Activity, palette: AppAppearance.Palette) {
        val window = activity.window
        window.statusBarColor = palette.canvas
        window.navigationBarColor = palette.canvas
        val light = isDark(palette.canvas).not()
        // On API 30 and up the insets controller is tried first. The mask names both light flags,
        // so passing 0 clears them rather than leaving earlier values.
        val applied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // runCatching turns any exception into a failure result, so the deprecated flag path
            // below runs instead.
            runCatching {
                window.insetsController?.setSystemBarsAppearance(
                    if (light) {
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    } else {
                        0
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }.isSuccess
        } else {
            // Below API 30 there is no insets controller, so the legacy flags are always used.
            false
        }
        // This assignment replaces the whole systemUiVisibility value, so any other flags already
        // set on the decor view are cleared as well.
        if (!applied) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (light) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                0
            }
        }
    }

    /**
     * Base text factory behind most builders here; textSize is taken as sp. Callers pick the
     * medium or regular face from Typefaces.
     */
    fun textView(context: Context, value: String, sizeSp: Float, color: Int, medium: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = sizeSp
            setTextColor(color)
            // Extra line spacing applies to every language except "en", which is broader than the
            // isFa check used for strings and direction.
            if (AppLanguage.current(context) != "en") {
                setLineSpacing(0f, Typefaces.lineHeightMult())
            }
            typeface = if (medium) Typefaces.medium(context) else Typefaces.regular(context)
        }

    /**
     * The root pads only top and bottom with the system window insets, so content stays clear of
     * the bars. It returns the insets unconsumed.
     */
    fun root(context: Context, palette: AppAppearance.Palette) = FrameLayout(context).apply {
        setBackgroundColor(palette.canvas)
        layoutDirection = if (isFa(context)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }
    }

    /** Full-screen column whose content is centered vertically and capped to a readable width. */
    fun centeredColumn(
        context: Context,
        palette: AppAppearance.Palette,
        build: (column: LinearLayout, contentWidth: Int) -> Unit
    ): FrameLayout {
        // The column pads 24 dp on each side, which is the 48 dp subtracted from the screen width
        // below.
        val rootView = root(context, palette)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(context, 24), dp(context, 28), dp(context, 24), dp(context, 28))
        }
        val screenWidth = context.resources.displayMetrics.widthPixels
        // For example, a 1080 px screen at density 2.75 gives min(1080 − 132, 1155) = 948 px. A
        // 1600 px screen at density 2 gives min(1504, 840) = 840, so wide screens cap at 420 dp.
        val contentWidth = min(screenWidth - dp(context, 48), dp(context, 420))
        // The builder fills the column before the column is attached; contentWidth is in pixels
        // and is used as the card width.
        build(column, contentWidth)
        rootView.addView(
            ScrollView(context).apply {
                // Fill-viewport stretches the column to at least the viewport height, so centered
                // gravity can center short content, while taller content scrolls.
                isFillViewport = true
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(column, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }.apply {
                // Center the content when it is shorter than the viewport.
                column.gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        return rootView
    }

    /**
     * A fixed-size decorative logo, hidden from accessibility services so screen readers skip it.
     */
    fun logo(context: Context, widthDp: Int, heightDp: Int) = ImageView(context).apply {
        setImageResource(R.drawable.pelritix_splash_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layoutParams = LinearLayout.LayoutParams(dp(context, widthDp), dp(context, heightDp))
    }

    /**
     * Rounded 20 dp surface with a softened divider stroke; clipToOutline makes children clip to
     * the rounded background.
     */
    fun card(context: Context, palette: AppAppearance.Palette) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(palette.surface)
            cornerRadius = dp(context, 20).toFloat()
            setStroke(dp(context, 1), settingsAlpha(palette.divider, 0.70f))
        }
        clipToOutline = true
        setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18))
    }

    /** Square icon "chip" with a soft accent-tinted background and a single glyph. */
    fun chip(context: Context, glyph: String, accent: Int, sizeDp: Int = 46) =
        TextView(context).apply {
            text = glyph
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(accent)
            typeface = Typefaces.medium(context)
            background = GradientDrawable().apply {
                // The background uses the accent through settingsAlpha at 0.18 while the glyph
                // keeps the full accent color, which keeps one hue per chip.
                setColor(settingsAlpha(accent, 0.18f))
                cornerRadius = dp(context, 14).toFloat()
            }
            // Square layout params from sizeDp (46 dp by default); these are LinearLayout params,
            // so the chip is meant for a vertical LinearLayout such as card.
            layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
        }

    /**
     * Size is set through layout params; checkingScreen replaces them to add a top margin while
     * keeping the same size.
     */
    fun spinner(context: Context, palette: AppAppearance.Palette, sizeDp: Int) =
        ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(palette.primary)
            layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
        }

    fun fieldLabel(context: Context, palette: AppAppearance.Palette, value: String) =
        textView(context, value, 12.5f, palette.muted, true).apply {
            // The 7 dp bottom padding spaces the label above the field it names.
            setPadding(dp(context, 4), 0, dp(context, 4), dp(context, 7))
        }

    /**
     * Returns a new drawable on each call: focused fields get a 2 dp primary stroke, others a 1 dp
     * faded divider stroke.
     */
    private fun fieldBackground(context: Context, palette: AppAppearance.Palette, focused: Boolean) =
        GradientDrawable().apply {
            setColor(palette.surfaceVariant)
            cornerRadius = dp(context, 14).toFloat()
            if (focused) setStroke(dp(context, 2), palette.primary)
            else setStroke(dp(context, 1), settingsAlpha(palette.divider, 0.90f))
        }

    fun field(context: Context, palette: AppAppearance.Palette, hintText: String) = EditText(context).apply {
        hint = hintText
        setHintTextColor(settingsAlpha(palette.muted, 0.80f))
        setTextColor(palette.ink)
        textSize = 15f
        typeface = Typefaces.regular(context)
        // Relative padding swaps start and end under RTL, so the 14 dp inset follows the root's
        // layout direction.
        setSingleLine(true)
        setPaddingRelative(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14))
        background = fieldBackground(context, palette, false)
        // Each focus change swaps in a newly built background rather than mutating the current
        // one.
        setOnFocusChangeListener { view, hasFocus -> view.background = fieldBackground(context, palette, hasFocus) }
    }

    fun primaryButton(context: Context, palette: AppAppearance.Palette, caption: String, onClick: () -> Unit) =
        textView(context, caption, 16f, palette.primaryContainer, true).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(context, 52)
            background = GradientDrawable().apply {
                setColor(palette.primary)
                cornerRadius = dp(context, 18).toFloat()
            }
            clipToOutline = true
            // Ripple goes in the foreground so the rounded fill stays as the background. Clickable
            // and focusable are set because a TextView is neither by default.
            foreground = ripple(context)
            isClickable = true
            isFocusable = true
            // The caption doubles as the accessibility description.
            contentDescription = caption
            setOnClickListener { onClick() }
        }

    fun secondaryButton(context: Context, palette: AppAppearance.Palette, caption: String, onClick: () -> Unit) =
        textView(context, caption, 15f, palette.primaryText, true).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(context, 50)
            background = GradientDrawable().apply {
                setColor(settingsAlpha(palette.primary, 0.10f))
                cornerRadius = dp(context, 18).toFloat()
                setStroke(dp(context, 1), settingsAlpha(palette.primary, 0.45f))
            }
            clipToOutline = true
            foreground = ripple(context)
            isClickable = true
            isFocusable = true
            contentDescription = caption
            setOnClickListener { onClick() }
        }

    fun errorBox(context: Context, palette: AppAppearance.Palette) =
        textView(context, "", 13f, palette.error, false).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
            background = GradientDrawable().apply {
                setColor(settingsAlpha(palette.error, 0.10f))
                cornerRadius = dp(context, 14).toFloat()
                setStroke(dp(context, 1), settingsAlpha(palette.error, 0.45f))
            }
        }

    /** "Checking your account…" loader. */
    fun checkingScreen(context: Context, palette: AppAppearance.Palette): View =
        centeredColumn(context, palette) { column, _ ->
            column.addView(logo(context, 120, 168))
            column.addView(
                spinner(context, palette, 30).apply {
                    // Replaces the spinner's own params to add a 22 dp gap below the logo, keeping
                    // the 30 dp size.
                    layoutParams = LinearLayout.LayoutParams(dp(context, 30), dp(context, 30))
                        .apply { topMargin = dp(context, 22) }
                }
            )
            // The caption wraps its content, and the column's horizontal centering places it under
            // the spinner.
            column.addView(
                textView(
                    context,
                    tr(context, "Checking your account…", "در حال بررسی حساب شما…"),
                    14f,
                    palette.muted
                ).apply {
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(context, 14) }
                }
            )
        }

    /** Blocking screen shown when the installed version is no longer supported. */
    fun updateRequiredScreen(
        context: Context,
        palette: AppAppearance.Palette,
        installed: String,
        required: String,
        onUpdate: () -> Unit,
        onCheckAgain: () -> Unit
    ): View = centeredColumn(context, palette) { column, contentWidth ->
        column.addView(logo(context, 84, 118))

        // Centers the chip and the version pill inside the card; full-width children fill it.
        val body = card(context, palette).apply { gravity = Gravity.CENTER_HORIZONTAL }
        body.addView(chip(context, "↑", palette.primary))
        body.addView(
            textView(context, tr(context, "Update required", "بروزرسانی الزامی است"), 17f, palette.ink, true).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 14) }
            }
        )
        body.addView(
            textView(
                context,
                tr(
                    context,
                    "This version of the app is no longer supported. Please update to the latest version to keep using it.",
                    "این نسخه از برنامه دیگر پشتیبانی نمی\u200cشود. برای ادامه\u0654 استفاده، حتما\u064b برنامه را به آخرین نسخه بروزرسانی کنید."
                ),
                13.5f,
                palette.muted
            ).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 6) }
            }
        )

        body.addView(
            textView(context, "v$installed  →  v$required", 13f, palette.primaryText, true).apply {
                gravity = Gravity.CENTER
                // Forced LTR keeps the arrow pointing from the installed to the required version
                // even in the RTL Persian layout.
                textDirection = View.TEXT_DIRECTION_LTR
                setPadding(dp(context, 14), dp(context, 7), dp(context, 14), dp(context, 7))
                background = GradientDrawable().apply {
                    setColor(palette.surfaceVariant)
                    cornerRadius = dp(context, 20).toFloat()
                    setStroke(dp(context, 1), palette.divider)
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 16) }
            }
        )

        // The buttons span the card, with 22 dp above the primary button and 10 dp between the two
        // buttons.
        body.addView(primaryButton(context, palette, tr(context, "Update now", "بروزرسانی"), onUpdate).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 22) }
        })
        body.addView(
            secondaryButton(context, palette, tr(context, "Check again", "بررسی دوباره"), onCheckAgain).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 10) }
            }
        )
        // Closing hint text under the buttons, drawn smaller and muted.
        body.addView(
            textView(
                context,
                tr(
                    context,
                    "Update opens the download in your browser. Open the downloaded file afterward to install it.",
                    "دکمه\u0654 بروزرسانی فایل را در مرورگر باز می\u200cکند؛ پس از دانلود، فایل را باز کنید تا نصب شود."
                ),
                12f,
                palette.muted
            ).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 16) }
            }
        )

        // The card takes the computed pixel width rather than MATCH_PARENT, which applies the 420
        // dp cap.
        column.addView(body, LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(context, 22) })
    }

    /** "Couldn't reach the server" retry screen. */
    fun retryScreen(
        context: Context,
        palette: AppAppearance.Palette,
        onRetry: () -> Unit,
        onCheckUpdates: (() -> Unit)?
    ): View = centeredColumn(context, palette) { column, contentWidth ->
        column.addView(logo(context, 84, 118))

        val body = card(context, palette).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // An error-tinted chip marks this as a failure state, unlike the primary-tinted arrow on
        // the update screen.
        body.addView(chip(context, "!", palette.error))
        body.addView(
            textView(context, tr(context, "Couldn't reach the server", "اتصال به سرور برقرار نشد"), 17f, palette.ink, true)
                .apply {
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(context, 14) }
                }
        )
        body.addView(
            textView(
                context,
                tr(context, "Check your internet connection and try again.", "اتصال اینترنت خود را بررسی کنید و دوباره تلاش کنید."),
                13.5f,
                palette.muted
            ).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 6) }
            }
        )
        body.addView(primaryButton(context, palette, tr(context, "Try again", "تلاش دوباره"), onRetry).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 22) }
        })
        // The secondary button exists only when a callback is given; passing null leaves a single
        // Try again action.
        if (onCheckUpdates != null) {
            body.addView(
                secondaryButton(
                    context,
                    palette,
                    tr(context, "Check for updates", "بررسی بروزرسانی و اطلاعیه\u200cها"),
                    onCheckUpdates
                ).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(context, 10) }
                }
            )
        }
        // Same width cap and 22 dp gap below the logo as the update screen.
        column.addView(body, LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(context, 22) })
    }
}
