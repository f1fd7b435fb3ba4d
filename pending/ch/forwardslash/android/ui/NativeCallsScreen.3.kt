/*
 * Shows an edit dialog for a native call and holds small helpers for native-call state. The editor
 * keeps the outcome and note text in Compose state tied to the given detail. On every
 * recomposition it rebuilds the request body with nativeCallEditBody, and Review sends that
 * JSONObject to onReview only when the build succeeds. Other helpers start a create draft only
 * when the screen is idle, or pass an edit capture on to capture with the "edit" kind.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeCallCreateDraft
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.nativeCallEditBody
import org.json.JSONObject

// Applies a new create draft only while the screen is current and nothing else is pending.
private fun setCreateDraftIfIdle(key1: Long, key2: Long, state: NativeCallState, draft: NativeCallCreateDraft) {
    // A stale key pair leaves the state untouched, even if the screen would otherwise be idle.
    if (isCurrent(state, key1, key2)) {
        // All four flags must be clear; for example, with busy true the draft is dropped silently.
        if (!state.blocked && state.draft == null && !state.busy && !state.loading) {
            state.createDraft = draft
        }
    }
}

private fun captureFromEdit(detail: NativeCallDetail, state: NativeCallState, s: String, blocked: MutableState<NativeCallReview?>, createDraft: MutableState<Boolean>, mutation: MutableState<NativeCallDetail?>, changes: JSONObject) {
    capture(state, s, blocked, createDraft, mutation, "edit", detail, changes)
}

private fun outcomeOf(outcome: MutableState<String>): String {
    return outcome.value
}

private fun noteOf(note: MutableState<String>): String {
    return note.value
}

@Composable
private fun NativeCallEditEditor(detail: NativeCallDetail, enabled: Boolean, onClose: () -> Unit, onReview: (JSONObject) -> Unit) {
    // Keying remember on detail resets both fields when a different detail arrives; a null outcome
    // or note starts as an empty string.
    val outcome = remember(detail) { mutableStateOf(detail.outcome ?: "") }
    val note = remember(detail) { mutableStateOf(detail.note ?: "") }
    // Any exception from building the body becomes a failed Result instead of breaking
    // composition, and it is re-evaluated after each keystroke.
    val body = runCatching { nativeCallEditBody(detail, outcomeOf(outcome), noteOf(note)) }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text("Edit native call")
        },
        text = {
            Column(modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Only changed values are sent with original version ${detail.version}. Empty changed fields clear the saved value.")
                OutlinedTextField(value = outcomeOf(outcome), onValueChange = { value: String ->
                    outcome.value = value
                }, enabled = enabled, label = {
                    Text("Outcome")
                })
                OutlinedTextField(value = noteOf(note), onValueChange = { value: String ->
                    note.value = value
                }, enabled = enabled, label = {
                    Text("Note")
                })
                // Only a non-null message is shown; a failure without a message still disables
                // Review but displays no text.
                body.exceptionOrNull()?.message?.let { error ->
                    Text(error)
                }
            }
        },
        modifier = Modifier,
        confirmButton = {
            TextButton(onClick = {
                body.getOrNull()?.let(onReview)
            }, modifier = Modifier, enabled = enabled && body.isSuccess) {
                Text("Review")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier) {
                Text("Cancel")
            }
        }
    )
}
