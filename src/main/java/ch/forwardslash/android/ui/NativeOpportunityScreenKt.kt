/*
 * Shows a dialog for editing an opportunity's name, value, value period, confidence band, owner ID
 * and expected close date. The form starts from a draft built from the given detail. Each field
 * edit replaces the draft with a changed copy. On every recomposition the draft is turned into a
 * JSON request body, and a failed build both disables the confirm button and shows the exception
 * message at the bottom. The close date is held as ISO instant text, typed by hand or set through
 * a platform date picker that reads and writes UTC calendar days.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NATIVE_OPPORTUNITY_PERIODS
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.nativeOpportunityEditBody
import ch.forwardslash.android.data.nativeOpportunityEditDraft
import org.json.JSONObject

@Composable
internal fun NativeOpportunityEditDialog(
    detail: NativeOpportunityDetail,
    enabled: Boolean,
    onClose: () -> Unit,
    onReview: (JSONObject) -> Unit,
) {
    // Keyed on detail, so the draft is rebuilt from the new detail whenever a different detail is
    // passed in. Otherwise edits survive recomposition.
    var draft by remember(detail) { mutableStateOf(nativeOpportunityEditDraft(detail)) }
    val context = LocalContext.current
    // Built fresh on each recomposition from the current draft, so the button state and the error
    // text always match what is on screen. Exceptions are captured instead of thrown.
    val body = runCatching { nativeOpportunityEditBody(detail, draft) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { body.getOrNull()?.let(onReview) }, enabled = enabled && body.isSuccess) {
                Text("Review exact change")
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Edit opportunity") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Unchanged stored values, including unsupported historical periods and exact timestamps, are preserved.")
                OutlinedTextField(
                    draft.name,
                    { draft = draft.copy(name = it) },
                    enabled = enabled,
                    label = { Text("Name") },
                )
                OutlinedTextField(
                    draft.value,
                    { draft = draft.copy(value = it) },
                    enabled = enabled,
                    label = { Text("Value") },
                )
                // A blank period reads as "Unspecified". The buttons below can only set one of
                // NATIVE_OPPORTUNITY_PERIODS; none of them clears the period.
                Text("Value period: ${draft.period.ifBlank { "Unspecified" }}")
                NATIVE_OPPORTUNITY_PERIODS.forEach { period ->
                    TextButton({ draft = draft.copy(period = period) }, enabled = enabled) { Text(period) }
                }
                OutlinedTextField(
                    draft.confidence,
                    { draft = draft.copy(confidence = it) },
                    enabled = enabled,
                    label = { Text("Confidence band") },
                )
                OutlinedTextField(
                    draft.ownerId,
                    { draft = draft.copy(ownerId = it) },
                    enabled = enabled,
                    label = { Text("Owner ID") },
                )
                OutlinedTextField(
                    draft.closeAt,
                    { draft = draft.copy(closeAt = it) },
                    enabled = enabled,
                    label = { Text("Expected close date (UTC)") },
                )
                TextButton(
                    enabled = enabled,
                    onClick = {
                        val seed = runCatching {
                            // When closeAt is blank or is not parseable instant text, the picker
                            // opens on today's UTC date instead.
                            java.time.Instant.parse(draft.closeAt).atZone(java.time.ZoneOffset.UTC).toLocalDate()
                        }.getOrElse { java.time.LocalDate.now(java.time.ZoneOffset.UTC) }
                        // DatePickerDialog months are zero-based; the chosen day is stored as noon UTC.
                        android.app.DatePickerDialog(context, { _, year, month, day ->
                            draft = draft.copy(closeAt = java.time.LocalDate.of(year, month + 1, day).atTime(java.time.LocalTime.NOON).toInstant(java.time.ZoneOffset.UTC).toString())
                        }, seed.year, seed.monthValue - 1, seed.dayOfMonth).show()
                    },
                ) { Text("Choose expected close date") }
                // Sets closeAt to the empty string. The edit body then decides how an empty close
                // date is encoded.
                TextButton(enabled = enabled, onClick = { draft = draft.copy(closeAt = "") }) {
                    Text("Clear expected close date")
                }
                // Shows the message from the failed body build, the same failure that disabled the
                // confirm button. Nothing is shown if the exception has no message.
                body.exceptionOrNull()?.message?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
