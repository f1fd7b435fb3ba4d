/*
 * The title is Compose snapshot state, so readers recompose when it changes; shown is a plain
 * flag.
 */
package ch.forwardslash.android.ui

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A popup WebView with an observable title and whether it has been shown. */
internal class HostedPopup(val webView: WebView) {
    var shown = false
    var title by mutableStateOf("")
}
