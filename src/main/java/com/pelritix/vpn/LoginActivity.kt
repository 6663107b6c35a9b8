/*
 * Runs the sign-in screen: onCreate either forwards an existing session straight to MainActivity
 * or shows a checking view while AppUpdater's minimum-version gate chooses between a blocking
 * update screen and the login form. The form feeds attemptLogin, which locks the inputs through
 * setLoading, sends the credentials through AuthApi.login and, on success, stores the session with
 * SessionManager before navigating. The lateinit appUpdater and the formShown flag are the shared
 * state that onResume and onStop consult, so the updater is only notified once it exists and, on
 * resume, only once the form has been reached. Every screen change replaces the whole content
 * view.
 */
package com.pelritix.vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Entry screen for Aseman VPN.
 *
 * Startup order:
 *   1. If a previous session exists, go straight to the app without showing the form.
 *   2. Otherwise show a checking screen while the app enforces its minimum version.
 *   3. Only after the gate passes show the username/password form.
 */
class LoginActivity : Activity() {

    /**
     * Assigned only on the no-session path in onCreate; when a session exists the activity
     * finishes without assigning it, so onResume and onStop test isInitialized first.
     */
    private lateinit var appUpdater: AppUpdater

    /** Palette applied to every screen built here. */
    private lateinit var palette: AppAppearance.Palette

    /** True once the username/password form is on screen. */
    private var formShown = false

    /**
     * These view fields are assigned only inside showLoginForm; setLoading, showError, hideError
     * and togglePasswordVisibility assume the form has already been built.
     */
    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText
    private lateinit var passwordToggle: TextView
    private lateinit var errorText: TextView
    private lateinit var loginButton: TextView
    /**
     * Makes attemptLogin ignore a second submission while a request is in flight; it changes only
     * through setLoading.
     */
    private var loading = false
    /**
     * Tracks whether the password field uses the visible input type; togglePasswordVisibility
     * flips it together with the input type and the toggle caption.
     */
    private var passwordVisible = false

    /**
     * Converts this Int from dp to pixels for this activity through AuthUi.dp, e.g. 14.dp() for
     * the field paddings.
     */
    private fun Int.dp() = AuthUi.dp(this@LoginActivity, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The light theme must be set before super.onCreate inflates anything.
        if (!AppAppearance.isNight(this)) {
            setTheme(R.style.Theme_PelriTix_Light)
        }
        super.onCreate(savedInstanceState)
        AppLanguage.setAppContext(applicationContext)

        AuthApi.init(applicationContext)

        // Set before the session check, so it covers whichever screen follows, including the
        // password form.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // Fast path: valid local session -> straight into the app, no gate, no flicker.
        if (SessionManager.hasSession(this)) {
            goToMain()
            // Returning here leaves palette and appUpdater unassigned, which is why the lifecycle
            // callbacks guard appUpdater.
            return
        }

        // Loaded before any screen is built, since every AuthUi builder and applySystemBars call
        // below takes it.
        palette = AppAppearance.load(this)
        appUpdater = AppUpdater(this)

        // The checking view goes up first so the screen is not empty while the gate runs;
        // formShown stays false until it passes.
        showCheckingScreen()
        startGate()
    }

    /** Neutral placeholder shown while the minimum-version gate is being evaluated. */
    private fun showCheckingScreen() {
        // Cleared so that onResume does not call onHostReady while the gate is being evaluated or
        // re-evaluated.
        formShown = false
        setContentView(AuthUi.checkingScreen(this, palette))
        AuthUi.applySystemBars(this, palette)
    }

    /** Minimum-version gate, then the login form on pass. */
    private fun startGate() {
        // The first lambda builds the form when the gate passes; the second receives the
        // UpdateRequirement and switches to the blocking screen.
        appUpdater.enforceMinimumVersion(
            { showLoginForm() },
            { requirement -> showUpdateRequired(requirement) },
        )
    }

    /** Blocking "an update is required" screen. */
    private fun showUpdateRequired(requirement: AppUpdater.UpdateRequirement) {
        // Cleared so that resuming while blocked does not report the host as ready.
        formShown = false
        setContentView(
            AuthUi.updateRequiredScreen(
                this,
                palette,
                requirement.installedVersion,
                requirement.requiredVersion,
                { appUpdater.openRequiredDownload(requirement) },
                {
                    // "Check again" refreshes the manifest and re-runs the gate.
                    showCheckingScreen()
                    // showCheckingScreen runs before the refresh, so the blocking screen is
                    // replaced and formShown is false before the gate is evaluated again.
                    appUpdater.refreshManifest()
                    startGate()
                },
            )
        )
        AuthUi.applySystemBars(this, palette)
    }

    private fun showLoginForm() {
        // centeredColumn supplies the column and a contentWidth; only the card is sized to
        // contentWidth, while logo, title, subtitle and footer wrap their content.
        setContentView(AuthUi.centeredColumn(this, palette) { column, contentWidth ->
            // Logo
            column.addView(AuthUi.logo(this, 84, 118))

            // Title + subtitle
            column.addView(AuthUi.textView(this, "Aseman VPN", 24f, palette.ink, true).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = 14.dp()
            })
            column.addView(AuthUi.textView(this, Strings.t("Sign in to your account to continue"), 13.5f, palette.muted).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = 6.dp()
                bottomMargin = 22.dp()
            })

            // Card
            val card = AuthUi.card(this, palette)

            // Username field
            usernameField = AuthUi.field(this, palette, Strings.t("Enter your username")).apply {
                // The visible-password variation on a text field typically makes keyboards skip
                // suggestions and autocorrect for the username; the filter caps it at 64
                // characters.
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                imeOptions = EditorInfo.IME_ACTION_NEXT
                filters = arrayOf(InputFilter.LengthFilter(64))
            }

            // Password field with show/hide toggle
            passwordField = AuthUi.field(this, palette, Strings.t("Enter your password")).apply {
                inputType = obscuredPasswordInputType()
                imeOptions = EditorInfo.IME_ACTION_DONE
                filters = arrayOf(InputFilter.LengthFilter(256))
                // The 72dp end padding keeps typed text from running under the Show/Hide toggle,
                // which passwordRow lays over the field's end edge.
                setPaddingRelative(14.dp(), 14.dp(), 72.dp(), 14.dp())
                // Done on the keyboard submits just like the button; any other action returns
                // false so the default handling still applies.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin()
                        true
                    } else false
                }
            }
            passwordToggle = AuthUi.textView(this, Strings.t("Show"), 13f, palette.primaryText, true).apply {
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp())
                contentDescription = Strings.t("Show or hide password")
                setOnClickListener { togglePasswordVisibility() }
            }
            // A FrameLayout stacks the toggle on top of the field, pinned to the end and
            // vertically centred, so both share one row.
            val passwordRow = FrameLayout(this).apply {
                addView(passwordField, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
                addView(passwordToggle, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL })
            }

            // Error box
            errorText = AuthUi.errorBox(this, palette)

            // Log in button
            loginButton = AuthUi.primaryButton(this, palette, loginCaption()) {
                attemptLogin()
            }

            // The same LayoutParams instance is passed for both the username field and
            // passwordRow, giving both full width and no margins.
            val fieldLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )

            // Assemble the card
            card.addView(AuthUi.fieldLabel(this, palette, Strings.t("Username")))
            card.addView(usernameField, fieldLp)
            card.addView(AuthUi.fieldLabel(this, palette, Strings.t("Password")), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = 16.dp()
            })
            card.addView(passwordRow, fieldLp)
            card.addView(errorText, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = 16.dp()
            })
            card.addView(loginButton, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = 22.dp()
            })

            column.addView(card, LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT))

            // Footer
            column.addView(AuthUi.textView(this, "by example_author • 2026", 12f, settingsAlpha(palette.muted, 0.8f)).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = 22.dp()
            })
        })
        AuthUi.applySystemBars(this, palette)

        // A pending notice is shown now that there is a login screen to show it on.
        AppNotice.showPending(this, palette)
        // Set only after the form and any pending notice are up; from here on onResume also calls
        // onHostReady.
        formShown = true

        // onResume skips this call while formShown is false, so the updater is first told here
        // that the form is ready.
        appUpdater.onHostReady()
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume, so a session that now exists skips the form and goes to
        // MainActivity.
        if (SessionManager.hasSession(this)) {
            goToMain()
            return
        }
        // Only once the form is on screen has the gate settled for this launch.
        if (::appUpdater.isInitialized && formShown) {
            appUpdater.onHostReady()
        }
    }

    override fun onStop() {
        // appUpdater is unassigned when onCreate took the session fast path; onHostLeft runs
        // before super.onStop.
        if (::appUpdater.isInitialized) {
            appUpdater.onHostLeft()
        }
        super.onStop()
    }

    private fun loginCaption(): String = Strings.t("Log in")

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        // Changing the input type can move the cursor, so its position is read first; a
        // selectionEnd of -1 (no selection) becomes 0.
        val selectionStart = passwordField.selectionEnd.coerceAtLeast(0)
        passwordField.inputType = if (passwordVisible) {
            visiblePasswordInputType()
        } else {
            obscuredPasswordInputType()
        }
        // Switching to a password input type can change the field to a monospace face, so the
        // regular typeface is applied again after every toggle.
        passwordField.typeface = Typefaces.regular(this)
        // The saved position is clamped to the current text length, e.g. a saved 10 with 6
        // characters puts the cursor at 6.
        passwordField.setSelection(selectionStart.coerceIn(0, passwordField.text.length))
        passwordToggle.text = if (passwordVisible) Strings.t("Hide") else Strings.t("Show")
    }

    private fun attemptLogin() {
        if (loading) return
        // The username is trimmed but the password is not, so surrounding spaces stay part of the
        // password, and a username of only spaces counts as empty.
        val username = usernameField.text.toString().trim()
        val password = passwordField.text.toString()

        if (username.isEmpty() || password.isEmpty()) {
            showError(Strings.t("Please enter your username and password"))
            return
        }

        hideError()
        setLoading(true)
        // The application context lets a session that arrives after this screen
        // has gone still be saved.
        val saveContext = applicationContext
        AuthApi.login(username, password) { result ->
            if (isFinishing || isDestroyed) {
                // Screen is gone: only persist a successful login.
                if (result is AuthApi.LoginResult.Success) {
                    // As in the on-screen branch, the usage total is stored only when saveSession
                    // reports success.
                    if (SessionManager.saveSession(saveContext, username, result.token, result.accountExpiresAt)) {
                        SessionManager.updateUsageTotal(saveContext, result.dataUsedBytes)
                    }
                }
                return@login
            }
            // Loading is cleared before the result is handled, so the inputs become usable again
            // after any failure.
            setLoading(false)
            // A Failed message is shown exactly as AuthApi returns it, without Strings.t, while
            // the session and network errors are translated here.
            when (result) {
                is AuthApi.LoginResult.Success -> {
                    val saved = SessionManager.saveSession(
                        this,
                        username,
                        result.token,
                        result.accountExpiresAt,
                    )
                    // When the session cannot be stored the user stays on the form with an error
                    // instead of entering the app without a saved session.
                    if (saved) {
                        SessionManager.updateUsageTotal(this, result.dataUsedBytes)
                        goToMain()
                    } else {
                        showError(Strings.t(
                            "Could not save your session on this device. Please try again"
                        ))
                    }
                }
                is AuthApi.LoginResult.Failed -> showError(result.message)
                AuthApi.LoginResult.NetworkError -> showError(
                    Strings.t("Could not connect to the server. Please check your internet connection")
                )
            }
        }
    }

    private fun setLoading(value: Boolean) {
        loading = value
        // While loading, the button shows a progress caption, dims to 0.6 alpha and is disabled
        // along with both fields and the toggle, so nothing changes mid-request.
        loginButton.text = if (value) Strings.t("Signing in…") else loginCaption()
        loginButton.isEnabled = !value
        loginButton.alpha = if (value) 0.6f else 1f
        usernameField.isEnabled = !value
        passwordField.isEnabled = !value
        passwordToggle.isEnabled = !value
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    private fun hideError() {
        // GONE rather than INVISIBLE, so the hidden box takes no space between the password row
        // and the button.
        errorText.visibility = View.GONE
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java).putExtra(CrashGuard.EXTRA_OPEN_LOGS, getIntent().getBooleanExtra(CrashGuard.EXTRA_OPEN_LOGS, false))
        startActivity(intent)
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return to the login form.
        finish()
    }

    private fun obscuredPasswordInputType() =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

    private fun visiblePasswordInputType() =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
}
