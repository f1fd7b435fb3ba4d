/*
 * Shows a read-only summary of one calendar event and wires its action buttons to mutable state
 * owned by the caller. The constructor takes the event, an idle flag and several MutableState
 * holders, and invoke lays out text rows followed by buttons that write into those holders. Edit
 * and cancel only set a holder. The response buttons pass every holder to capture under the
 * "respond" action. Edit, cancel and respond are enabled only while idle, but the join button
 * follows the state's visibility and authorization instead.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeCalendarDetail
import ch.forwardslash.android.data.NativeCalendarReview
import ch.forwardslash.android.data.formatCalendarEventDate
import org.json.JSONObject

/**
 * Keeps no state of its own. Every button handler reads or writes the MutableState objects passed
 * in, so the caller owns their lifetime.
 */
internal class CalendarEventDetailContent(
    private val detail: NativeCalendarDetail,
    private val idle: Boolean,
    private val state: NativeCalendarState,
    private val onOpenMeeting: (String) -> Unit,
    private val editorRevision: MutableState<Long>,
    private val editor: MutableState<NativeCalendarDetail?>,
    private val cancelling: MutableState<NativeCalendarDetail?>,
    private val workspaceId: String,
    private val review: MutableState<NativeCalendarReview?>,
    private val creating: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(fsCard: ColumnScope) {
        val event = detail
        val controlsEnabled = idle
        // Rows are stacked with 8 dp between them and aligned to the start.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(event.title ?: "Calendar event", style = MaterialTheme.typography.titleMedium)
            Text("Event ${event.id} · sequence ${event.sequence}")
            Text(formatCalendarEventDate(event.startsAt) + " – " + formatCalendarEventDate(event.endsAt))
            // Each of the three parts falls back on its own. For example, a null timezone with
            // provider and status present still shows both of those.
            Text(
                (event.provider ?: "Provider unavailable") + " · " +
                    (event.timezone ?: "Time zone unavailable") + " · " +
                    (event.status ?: "Status unavailable"),
            )
            // Description, location and organizer rows appear only when the value is non-null. The
            // organizer row shows the id when the name is null.
            event.description?.let { Text(it) }
            event.location?.let { Text("Location: $it") }
            event.organizer?.let { organizer ->
                Text("Organizer: ${organizer.name ?: organizer.id}")
            }
            if (event.allDay) {
                Text("Editing preserves the stored all-day flag.")
            }
            // A recurring event always gets the scope notice right after its rule.
            event.recurrenceRule?.let { recurrence ->
                Text("Recurrence: $recurrence")
                NativeCalendarScopeNotice()
            }
            // With a null syncStatus and syncConflict true, this reads "Sync: Unavailable ·
            // conflict or connection error".
            Text(
                "Sync: " + (event.syncStatus ?: "Unavailable") +
                    if (event.syncConflict) " · conflict or connection error" else "",
            )
            // Each attendee gets one row, labelled by name, then email, then "Attendee".
            event.attendees.forEach { attendee ->
                Text(
                    (attendee.name ?: attendee.email ?: "Attendee") +
                        ": " + (attendee.response ?: "Unavailable"),
                )
            }
            // The join button depends on the state's visibility and authorization, not on idle.
            event.linkedMeetingId?.let { linked ->
                TextButton(
                    onClick = { onOpenMeeting(linked) },
                    enabled = state.visible && state.authorized,
                ) { joinMeetingLabel() }
            }
            if (event.canUpdate) {
                // The revision changes on every press, even when editor already holds this same
                // event, so readers of editorRevision see a new value each time the editor is
                // opened.
                TextButton(
                    onClick = {
                        editorRevision.value += 1
                        editor.value = event
                    },
                    enabled = controlsEnabled,
                ) { editLabel() }
            }
            if (event.canCancel) {
                // Only records the event to cancel. Nothing is sent from this handler.
                TextButton(
                    onClick = { cancelling.value = event },
                    enabled = controlsEnabled,
                ) { cancelLabel() }
            }
            if (event.canRespond) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each fixed response value becomes its own button, and its JSON body is
                    // {"response": value}, for example {"response": "tentative"}.
                    listOf("accepted", "tentative", "declined").forEach { responseValue ->
                        TextButton(
                            onClick = {
                                capture(
                                    state,
                                    workspaceId,
                                    review,
                                    editorRevision,
                                    creating,
                                    editor,
                                    cancelling,
                                    "respond",
                                    event,
                                    JSONObject().put("response", responseValue),
                                )
                            },
                            enabled = controlsEnabled,
                        ) { responseLabel(responseValue) }
                    }
                }
            }
            Text(
                "Links and provider payloads are not executed here. Capabilities and sequence " +
                    "are checked again before sending.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
