package com.pelritix.vpn

import android.content.Context
import java.util.Locale

/**
 * The app's display language: "en", "fa" or "zh". Nothing in the app picks a language, so it
 * follows the device locale; any other locale shows English.
 */
object AppLanguage {

    /** The application context, handed over by the start code before any screen is built. */
    lateinit var appContext: Context
        private set

    fun setAppContext(ctx: Context) {
        appContext = ctx.applicationContext ?: ctx
    }

    /** The language of the app context, or of the default locale before the app has started. */
    fun current(): String =
        if (::appContext.isInitialized) current(appContext) else of(Locale.getDefault())

    fun current(ctx: Context): String = of(ctx.resources.configuration.locales[0] ?: Locale.getDefault())

    private fun of(locale: Locale): String = when (locale.language) {
        "fa" -> "fa"
        "zh" -> "zh"
        else -> "en"
    }
}
