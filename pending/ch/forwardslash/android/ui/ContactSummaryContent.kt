/*
 * Renders a contact header with optional job title and status lines, then the contact ID in small
 * muted text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmContact

@Composable
private fun ColumnScope.ContactSummaryContent(
    contact: CrmContact,
    editTitle: MutableState<String>,
    editStatus: MutableState<String>,
) {
    Text("Contact", style = MaterialTheme.typography.titleMedium)
    // Values come through the editTitle and editStatus states, not from contact, and a blank value
    // omits the whole line.
    editTitleValue(editTitle).takeIf { it.isNotBlank() }?.let {
        Text("Job title: $it")
    }
    editStatusValue(editStatus).takeIf { it.isNotBlank() }?.let {
        Text("Status: $it")
    }
    // Small gap before the ID line.
    Spacer(Modifier.height(4.dp))
    // The ID always shows, even when both optional lines are omitted.
    Text(
        "Contact ID: ${contact.id}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
