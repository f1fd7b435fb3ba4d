/*
 * Renders one contact row in a lazy list, looking the contact up by index and passing taps to
 * onOpenContact.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.CrmContact

internal class CompanyContactItemContent(
        private val items: List<CrmContact>,
        private val onOpenContact: (CrmContact) -> Unit,
) {
    @Composable
    operator fun invoke(
            itemScope: LazyItemScope,
            index: Int,
    ) {
        val contact = items[index]
        // A null title or status is dropped and the rest are joined with " · ". When the result is
        // blank, the subtitle falls back to the contact's ID, for example "Contact ID: 42".
        FsRecordRow(
                title = contact.displayName,
                subtitle =
                        listOfNotNull(contact.title, contact.status).joinToString(" · ").ifBlank {
                            "Contact ID: ${contact.id}"
                        },
                onClick = OpenContactAction(onOpenContact, contact),
        )
    }
}
