/*
 * Passes FsBanner one fixed message saying a pending board request holds task changes, callable
 * only inside a lazy list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OriginalRequestBanner() =
    ch.forwardslash.android.ui.FsBanner(
    "An original Board metadata/lifecycle request or its affected read holds task changes. Open Board controls to review it.",
)
