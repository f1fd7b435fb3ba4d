/*
 * Renders lazy-list item text for when no authorized Board projection exists, noting that held
 * original requests remain reviewable above.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val noAuthorizedProjectText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "No current authorized Board projection is available. Original held requests remain reviewable above.")
}
