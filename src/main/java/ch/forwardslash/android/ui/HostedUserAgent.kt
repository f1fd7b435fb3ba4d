/*
 * Builds and installs the User-Agent that hosted WebViews send: the engine's default string with
 * one app token appended.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.webkit.WebSettings

/**
 * The request User-Agent for hosted ForwardSlash WebViews: the engine UA with
 * one app/platform/channel token appended (`dev` or `live`).
 */
internal fun hostedUserAgent(engineUserAgent: String, isDev: Boolean): String =
    "$engineUserAgent ForwardslashApp/android/${if (isDev) "dev" else "live"}"

/** Applies [hostedUserAgent] to [settings] using the context's default engine UA. */
internal fun configureHostedUserAgent(settings: WebSettings, context: Context, isDev: Boolean) {
    // With isDev false, an engine UA "X" becomes "X ForwardslashApp/android/live"; the engine part
    // is kept whole, so its own tokens still match.
    settings.userAgentString = hostedUserAgent(WebSettings.getDefaultUserAgent(context), isDev)
}
