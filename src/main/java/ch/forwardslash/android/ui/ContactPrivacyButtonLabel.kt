/*
 * Supplies a fixed one-line label for a Row-based slot such as button content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No style is passed, so the text takes the enclosing text style and content colour.
 */
internal val ContactPrivacyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Contact Privacy / review original request")
}
