/*
 * Renders a dialog for building a manual call record from a NativeCallCreateDraft and handing the
 * resulting JSON body to onReview. The caller owns the draft: every field edit and picker choice
 * builds a copy and sends it through onChange, and the dialog redraws from whatever draft comes
 * back. On each recomposition the draft is run through nativeCallCreateBody, and a thrown
 * exception disables review and shows its message. A separate remembered date error is handed to
 * setTime and also blocks review until the started-at text is edited.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeCallCreateDraft
import ch.forwardslash.android.data.nativeCallCreateBody
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * The editor keeps no field state of its own apart from dateError, so if onChange does not feed
 * the new draft back, typed text and picker choices are not shown.
 */
@Composable
private fun NativeCallCreateEditor(
    draft: NativeCallCreateDraft,
    enabled: Boolean,
    onChange: (NativeCallCreateDraft) -> Unit,
    onClose: () -> Unit,
    onReview: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    // This is not remembered, so it is rebuilt from the current draft on every recomposition. A
    // throw becomes a failed Result instead of crashing the dialog, and the message of that
    // failure is shown at the bottom of the form.
    val body = runCatching { nativeCallCreateBody(draft) }
    val dateError = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton({ body.getOrNull()?.let(onReview) }, enabled = enabled && body.isSuccess && dateError.value == null) { Text("Review request") }
        },
        dismissButton = { TextButton(onClose) { Text("Close form") } },
        title = { Text("New local display record") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("This saves a manual record only. Draft fields survive closing this form in the current workspace session.")
                Row {
                    // The empty string is a real choice, labelled as the default outbound
                    // direction, not a missing value. It is stored in draft.direction just like
                    // "out" and "in".
                    listOf("" to "Default outbound", "out" to "Outbound", "in" to "Inbound").forEach { (value, label) ->
                        TextButton({ onChange(draft.copy(direction = value)) }, enabled = enabled) {
                            Text(nativeCallDirectionLabel(draft.direction, value, label))
                        }
                    }
                }
                OutlinedTextField(draft.toNumber, { onChange(draft.copy(toNumber = it)) }, label = { Text("To number — required") }, enabled = enabled)
                OutlinedTextField(draft.fromNumber, { onChange(draft.copy(fromNumber = it)) }, label = { Text("From number — optional") }, enabled = enabled)
                OutlinedTextField(draft.companyId, { onChange(draft.copy(companyId = it)) }, label = { Text("Company ID — optional") }, enabled = enabled)
                OutlinedTextField(draft.contactId, { onChange(draft.copy(contactId = it)) }, label = { Text("Contact ID — optional") }, enabled = enabled)
                OutlinedTextField(draft.outcome, { onChange(draft.copy(outcome = it)) }, label = { Text("Outcome — optional") }, enabled = enabled)
                OutlinedTextField(draft.duration, { onChange(draft.copy(duration = it)) }, label = { Text("Duration seconds — optional") }, enabled = enabled)
                OutlinedTextField(draft.note, { onChange(draft.copy(note = it)) }, label = { Text("Note / label — optional") }, enabled = enabled)
                // Typing here resets dateError, so manual text entry is the way out of a picker
                // error.
                OutlinedTextField(draft.startedAt, { onChange(draft.copy(startedAt = it)); dateError.value = null }, label = { Text("Started date/time — optional") }, enabled = enabled)
                Text("Date/time picker uses ${zone.id}; entered ISO offsets are converted to UTC for the API.", style = MaterialTheme.typography.bodySmall)
                Row {
                    // The dialog opens on localDateTime(draft, zone), so it starts from whatever
                    // the draft currently holds. Picking a date keeps that time of day.
                    TextButton(onClick = {
                        val current = localDateTime(draft, zone)
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                val updated = LocalDate.of(year, month + 1, day).atTime(current.toLocalTime())
                                setTime(zone, onChange, draft, dateError, updated)
                            },
                            current.year, current.monthValue - 1, current.dayOfMonth,
                        ).show()
                    }, enabled = enabled) { Text("Pick date") }
                    TextButton(onClick = {
                        val current = localDateTime(draft, zone)
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                val updated = current.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                                setTime(zone, onChange, draft, dateError, updated)
                            },
                            current.hour, current.minute, DateFormat.is24HourFormat(context),
                        ).show()
                    }, enabled = enabled) { Text("Pick time") }
                }
                // The date error and the body error are separate checks, so both messages can
                // appear at once.
                dateError.value?.let { Text(it) }
                body.exceptionOrNull()?.message?.let { Text(it) }
            }
        },
    )
}
