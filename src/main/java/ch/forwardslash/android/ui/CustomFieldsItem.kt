/*
 * Wraps the contact custom-fields section as a lazy-list item, passing the profile's custom
 * fields, the viewer role and every callback through unchanged.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.ForwardslashApi

/**
 * contactChangesAllowed is passed as a function rather than a Boolean, so each call returns the
 * current permission and not one fixed when the item was built.
 */
internal class CustomFieldsItem(
  private val profile: ContactProfile,
  private val api: ForwardslashApi,
  private val contactID: String,
  private val viewerRole: String,
  private val onSessionExpired: () -> Unit,
  private val onSaved: () -> Unit,
  private val contactChangesAllowed: () -> Boolean,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    ContactCustomFieldsSection(
        groups = profile.customFields,
        api = api,
        contactID = contactID,
        viewerRole = viewerRole,
        onSessionExpired = onSessionExpired,
        onSaved = onSaved,
        currentChangesAllowed = contactChangesAllowed,
    )
  }
}
