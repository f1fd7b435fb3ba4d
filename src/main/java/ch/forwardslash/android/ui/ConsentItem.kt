/*
 * Wraps the contact consent section as a lazy-list item; unlike the custom-fields item, it hands
 * over the whole profile and takes no viewer role.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.ForwardslashApi

internal class ConsentItem(
  private val profile: ContactProfile,
  private val api: ForwardslashApi,
  private val contactID: String,
  private val onSessionExpired: () -> Unit,
  private val onSaved: () -> Unit,
  private val contactChangesAllowed: () -> Boolean,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // Callbacks are forwarded as given, so session expiry and save handling stay with whoever
    // builds this item.
    ContactConsentSection(
        profile = profile,
        api = api,
        contactId = contactID,
        onSessionExpired = onSessionExpired,
        onSaved = onSaved,
        currentChangesAllowed = contactChangesAllowed,
    )
  }
}
