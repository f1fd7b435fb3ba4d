/*
 * Gives a WebView match-parent layout params and returns the same view, so the call can be
 * chained.
 */
package ch.forwardslash.android.ui

import android.view.ViewGroup
import android.webkit.WebView

/** Sizes the WebView to fill its parent in both directions. */
internal fun WebView.fillingItsSlot(): WebView {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return this
}
