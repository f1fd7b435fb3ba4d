/*
 * The parts CallLogDialog and CallLogDialogContent name: title, dismiss and confirm buttons, the
 * direction menu and the start labels, and onFieldChanged (an edit makes a new request: fresh
 * idempotency key, cleared error).
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Supplies the small composables and the save action for the call log dialog. Field edits go
 * through onFieldChanged, which renews the shared idempotency key. When clicked,
 * CallLogDialogConfirm reads every form holder, sends the request on Dispatchers.IO and routes the
 * answer to onSessionExpired, onCreated or the error holder. CALL_DIRECTIONS pairs each wire value
 * with its label, and both the label and the menu read it.
 */
private val CALL_DIRECTIONS = listOf("in" to "Inbound call", "out" to "Outbound call")

/**
 * Save never renews the key itself, so pressing it again after a failure with no edit in between
 * resends the same key.
 */
internal fun onFieldChanged(idempotencyKey: MutableState<String>, error: MutableState<String?>) {
    idempotencyKey.value = UUID.randomUUID().toString()
    error.value = null
}

@Composable
internal fun CallLogDialogTitle() = Text("Log call")

@Composable
internal fun CallLogDialogDismiss() = Text("Cancel")

/**
 * An empty or unknown direction matches no pair and shows "Choose"; "out" shows "Outbound call".
 */
@Composable
internal fun DirectionLabel(direction: String) =
    Text("Direction: " + (CALL_DIRECTIONS.firstOrNull { it.first == direction }?.second ?: "Choose"))

@Composable
internal fun DirectionMenuItems(
    direction: MutableState<String>,
    expanded: MutableState<Boolean>,
    idempotencyKey: MutableState<String>,
    error: MutableState<String?>,
) {
    // Each pick stores the wire value, closes the menu and renews the key, even when the same
    // direction is picked again.
    CALL_DIRECTIONS.forEach { (value, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = {
            direction.value = value
            expanded.value = false
            onFieldChanged(idempotencyKey, error)
        })
    }
}

/**
 * A null start shows the placeholder; otherwise it shows the date part in ISO form.
 */
@Composable
internal fun StartedAtLabel(startedAt: LocalDateTime?) = Text(startedAt?.toLocalDate()?.toString() ?: "Choose date")

/**
 * LocalTime.toString drops zero seconds, so 14:30:00 shows as 14:30.
 */
@Composable
internal fun TimeLabel(startedAt: LocalDateTime?) = Text(startedAt?.toLocalTime()?.toString() ?: "Choose time")

/** Logs the call once a start is chosen; a refusal shows its message and keeps the form. */
@Composable
internal fun CallLogDialogConfirm(
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onCreated: () -> Unit,
    saving: MutableState<Boolean>,
    duration: MutableState<String>,
    startTime: MutableState<LocalDateTime?>,
    error: MutableState<String?>,
    direction: MutableState<String>,
    toNumber: MutableState<String>,
    fromNumber: MutableState<String>,
    contactId: MutableState<String>,
    companyId: MutableState<String>,
    disposition: MutableState<String>,
    idempotencyKey: MutableState<String>,
) {
    // This is recomputed on each recomposition in the system time zone. While it is null the
    // button is disabled, which the start!! below depends on.
    val start = startTime.value?.let { taskDueAtInstant(it, ZoneId.systemDefault()) }
    Button(
        onClick = {
            saving.value = true
            error.value = null
            scope.launch {
                val response = withContext(Dispatchers.IO) {
                    // A blank or non-numeric duration is sent as null through toIntOrNull instead
                    // of failing.
                    createCallLogResponse(api, duration.value.toIntOrNull(), start!!, direction, toNumber, fromNumber, contactId,
                        companyId, disposition, idempotencyKey)
                }
                // Cleared before the branch so that every outcome re-enables the button.
                saving.value = false
                when {
                    // 401 is tested before success, so an expired session never shows the error
                    // text.
                    response.status == 401 -> onSessionExpired()
                    response.isSuccess -> onCreated()
                    else -> error.value = response.message ?: "The call could not be logged."
                }
            }
        },
        enabled = !saving.value && start != null,
    ) { Text("Save call") }
}
