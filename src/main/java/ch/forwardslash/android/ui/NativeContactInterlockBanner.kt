/*
 * Renders a lazy-list banner saying a contact request must be reviewed and its source re-read
 * before any privacy write.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeContactInterlockBanner(state: NativeContactPrivacyState) {
    // A null interlock label falls back to generic wording.
    FsBanner(
        "${state.interlock.label ?: "An original contact request"} must be reviewed and its affected source read in " +
            "Contact channels before a Privacy write.",
    )
}
