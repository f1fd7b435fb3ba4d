/*
 * Shows one call record's details inside a column: a title, a block of labelled fields that fall
 * back to placeholder text when values are missing, the simulation and recording/transcript flags,
 * the note, and buttons. The company and contact buttons pass the referenced id to the caller's
 * callbacks and are enabled only when the state is both visible and authorized. The edit button
 * instead stores the whole row into the shared edit state for whoever observes it.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallRef

@Composable
fun ColumnScope.NativeCallDetailContent(
    row: NativeCallDetail,
    controlsEnabled: Boolean,
    state: NativeCallState,
    onOpenContact: (String) -> Unit,
    onOpenCompany: (String) -> Unit,
    edit: MutableState<NativeCallDetail?>,
) {
    // The title falls back from contact name to company name, then destination number, then id. A
    // contact with a null name still falls through, so a nameless contact with company "Acme"
    // shows "Acme".
    Text(row.contact?.name ?: row.company?.name ?: row.toNumber ?: row.id, style = MaterialTheme.typography.titleMedium)
    // Every missing field reads "Unspecified" except duration, which reads "Unavailable";
    // durationSec 90 renders as "Duration: 90 seconds".
    Text(listOf("Direction: ${row.direction ?: "Unspecified"}", "From: ${row.fromNumber ?: "Unspecified"}", "To: ${row.toNumber ?: "Unspecified"}", "Status: ${row.status ?: "Unspecified"}", "Outcome: ${row.outcome ?: "Unspecified"}", "Duration: ${row.durationSec?.let { "$it seconds" } ?: "Unavailable"}", "Started: ${row.startedAt ?: "Unspecified"}", "Ended: ${row.endedAt ?: "Unspecified"}").joinToString("\n"))
    Text(if (row.dryRun) "Simulated call record" else "Saved call record")
    Text("Recording: ${if (row.hasRecording) "present" else "unavailable"} · Transcript: ${if (row.hasTranscript) "present" else "unavailable"}")
    Text(row.note ?: "No saved note.")
    // The company button appears only when the row has a company reference.
    row.company?.let { company: NativeCallRef ->
        TextButton(onClick = { onOpenCompany(company.id) }, enabled = state.visible && state.authorized) { CompanyNameLabel(company)(this) }
    }
    row.contact?.let { contact: NativeCallRef ->
        TextButton(onClick = { onOpenContact(contact.id) }, enabled = state.visible && state.authorized) { ContactNameLabel(contact)(this) }
    }
    // The agent line appears only when a user reference exists, showing its id if it has no name.
    row.user?.let { agent -> Text("Logged by: ${agent.name ?: agent.id}") }
    // Editing is gated by controlsEnabled alone, not by the visibility or authorization flags.
    TextButton(onClick = { edit.value = row }, enabled = controlsEnabled) { Text("Edit") }
}
