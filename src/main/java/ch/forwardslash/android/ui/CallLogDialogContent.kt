/*
 * Renders the form for logging a call inside a dialog, binding every control to a MutableState
 * owned by the caller, so the caller reads the values when saving. Each accepted edit passes the
 * idempotency key and error states to onFieldChanged. Text fields are cut to 200 characters, and
 * duration keeps at most nine digits. The start time is chosen first with the platform date picker
 * and then with the time picker. A choice is kept only when taskDueAtInstant returns non-null for
 * the system zone. Every control is disabled while savingState is true.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Holds no state of its own: all values are hoisted into the passed MutableStates, so recomposing
 * or leaving this content does not reset the form.
 */
@Composable
internal fun CallLogDialogContent(
    context: Context,
    directionExpandedState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    directionState: MutableState<String>,
    idempotencyKeyState: MutableState<String>,
    errorState: MutableState<String?>,
    toNumberState: MutableState<String>,
    fromNumberState: MutableState<String>,
    contactIdState: MutableState<String>,
    companyIdState: MutableState<String>,
    dispositionState: MutableState<String>,
    durationState: MutableState<String>,
    startedAtState: MutableState<LocalDateTime?>,
) {
    // Delegated properties read and write straight through to the caller's states. saving and
    // direction are vals, so this body never assigns them; direction changes only inside
    // DirectionMenuItems.
    var directionExpanded by directionExpandedState
    val saving by savingState
    val direction by directionState
    var error by errorState
    var toNumber by toNumberState
    var fromNumber by fromNumberState
    var contactId by contactIdState
    var companyId by companyIdState
    var disposition by dispositionState
    var duration by durationState
    var startedAt by startedAtState

        // Caps the form at 520dp and makes it scroll, so the last fields and the error banner stay
        // reachable when the content is taller than that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The button only opens the menu by setting directionExpanded; dismissing the menu
            // clears it again.
            Column {
                TextButton(
                    onClick = { directionExpanded = true },
                    enabled = !saving,
                ) {
                    DirectionLabel(direction)
                }
                DropdownMenu(
                    expanded = directionExpanded,
                    onDismissRequest = { directionExpanded = false },
                ) {
                    // Receives the state objects rather than their values, so it can write
                    // direction, close the menu and pass the key and error states along.
                    DirectionMenuItems(directionState, directionExpandedState, idempotencyKeyState, errorState)
                }
            }

            // Each free-text field keeps only the first 200 characters, so pasting 250 characters
            // stores the first 200, and every change also goes through onFieldChanged.
            OutlinedTextField(
                value = toNumber,
                onValueChange = {
                    toNumber = it.take(200)
                    onFieldChanged(idempotencyKeyState, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("To number") },
                singleLine = true,
            )

            OutlinedTextField(
                value = fromNumber,
                onValueChange = {
                    fromNumber = it.take(200)
                    onFieldChanged(idempotencyKeyState, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("From number") },
                singleLine = true,
            )

            OutlinedTextField(
                value = contactId,
                onValueChange = {
                    contactId = it.take(200)
                    onFieldChanged(idempotencyKeyState, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("Contact ID") },
                singleLine = true,
            )

            OutlinedTextField(
                value = companyId,
                onValueChange = {
                    companyId = it.take(200)
                    onFieldChanged(idempotencyKeyState, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("Company ID") },
                singleLine = true,
            )

            OutlinedTextField(
                value = disposition,
                onValueChange = {
                    disposition = it.take(200)
                    onFieldChanged(idempotencyKeyState, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("Disposition") },
                singleLine = true,
            )

            // Drops non-digits before limiting the length, so typing "1m 30s" stores "130". With
            // at most nine digits the largest value is 999,999,999, which fits in an Int if the
            // text is parsed later.
            OutlinedTextField(
                value = duration,
                onValueChange = {
                    duration = it.filter(Char::isDigit).take(9)
                    onFieldChanged(idempotencyKeyState, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("Duration seconds") },
                singleLine = true,
            )

            Text("Started at")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The picker is seeded from the current start or from now. DatePickerDialog uses
                // zero-based months, hence monthValue - 1 when seeding and month + 1 in the
                // callback: March is shown as 2 and comes back as 2, which becomes 3. The time of
                // day is carried over from the seed.
                TextButton(
                    onClick = {
                        val seed = startedAt ?: LocalDateTime.now()
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                val chosen = LocalDate.of(year, month + 1, day).atTime(seed.toLocalTime())
                                // Reject local times skipped by a daylight-saving gap.
                                if (taskDueAtInstant(chosen, ZoneId.systemDefault()) != null) {
                                    startedAt = chosen
                                    onFieldChanged(idempotencyKeyState, errorState)
                                } else {
                                    // On rejection startedAt stays unchanged and onFieldChanged is
                                    // not called; only the error message is set.
                                    error = "That local time does not exist because clocks move forward. Choose another time."
                                }
                            },
                            seed.year,
                            seed.monthValue - 1,
                            seed.dayOfMonth,
                        ).show()
                    },
                    enabled = !saving,
                ) {
                    StartedAtLabel(startedAt)
                }

                // Clear appears only when a start is set. It resets to null, which also hides the
                // time button below.
                if (startedAt != null) {
                    TextButton(
                        onClick = {
                            startedAt = null
                            onFieldChanged(idempotencyKeyState, errorState)
                        },
                        enabled = !saving,
                    ) {
                        Text("Clear")
                    }
                }
            }

            if (startedAt != null) {
                // Shown only after a date is chosen. The ?: fallback is still needed because a
                // delegated var cannot be smart-cast to non-null. Seconds and nanos are zeroed, so
                // picking 14:05 gives exactly 14:05:00 on the chosen date, and the 24-hour mode
                // follows the device setting.
                TextButton(
                    onClick = {
                        val seed = startedAt ?: LocalDateTime.now()
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                val chosen = seed.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                                // Reject local times skipped by a daylight-saving gap.
                                if (taskDueAtInstant(chosen, ZoneId.systemDefault()) != null) {
                                    startedAt = chosen
                                    onFieldChanged(idempotencyKeyState, errorState)
                                } else {
                                    error = "That local time does not exist because clocks move forward. Choose another time."
                                }
                            },
                            seed.hour,
                            seed.minute,
                            DateFormat.is24HourFormat(context),
                        ).show()
                    },
                    enabled = !saving,
                ) {
                    TimeLabel(startedAt)
                }
            }

            // Any message shows as a banner below the fields, whether it comes from a rejected
            // time here or was set elsewhere in errorState.
            error?.let { FsBanner(it, true) }
        }
}
