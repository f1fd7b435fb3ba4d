/*
 * Renders a lazy-list banner asking for a separate read of a contact and its latest privacy
 * requests.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativePrivacyReadNeed

@Composable
internal fun LazyItemScope.NativePrivacyReadNeedBanner(need: NativePrivacyReadNeed) {
    // The contact id shown is taken from the command's source contact.
    FsBanner(
        "A separately begun read of original contact ${need.command.source.contact.contactId} and its latest 50 " +
            "privacy requests is required. An acknowledged request must match its actual history row; contact404 " +
            "alone cannot satisfy the barrier.",
    )
}
