/*
 * Composes one list row from contacts[index]: the subtitle joins job title, company and contact
 * channels, and contactStatusTone colors the row by status.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.contactStatusTone

/**
 * Composes a single contacts/leads [FsRecordRow] for the given [CrmContact];
 * tapping the row passes the contact to [onOpenContact].
 */
internal class ContactListItemContent(
    private val contacts: List<CrmContact>,
    private val onOpenContact: (CrmContact) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val contact = contacts[index]
        // Tags always appear in the order Email, Phone, Mobile. A contact with email and mobile
        // gives "Email / Mobile".
        val contactTags = buildList {
            if (contact.hasEmail) add("Email")
            if (contact.hasPhone) add("Phone")
            if (contact.hasMobile) add("Mobile")
        }
        val tagLine = contactTags.joinToString(" / ")
        // listOfNotNull drops a missing title or company, and a blank tag line is dropped too. So
        // "Engineer", no company and "Phone" gives "Engineer · Phone". The click lambda is rebuilt
        // only when the contact or callback changes.
        FsRecordRow(
            title = contact.displayName,
            subtitle = listOfNotNull(contact.title, contact.companyName, tagLine.takeIf { it.isNotBlank() })
                .joinToString(" · "),
            status = contact.status,
            onClick = remember(onOpenContact, contact) { { onOpenContact(contact) } },
            statusTone = contactStatusTone(contact.status),
        )
    }
}
