/*
 * Renders a text button that hands the chosen draft's source notes snapshot and the JSON body to a
 * capture callback. It is enabled only while a body exists and active() returns true, and onClick
 * checks both again before capturing.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft

import org.json.JSONObject

@Composable
internal fun NativeMeetingEditorButton(
    body: JSONObject?,
    active: () -> Boolean,
    onCapture: (NativeMeetingNotesSnapshot, JSONObject) -> Unit,
    kind: String,
    localEdit: MutableState<NativeMeetingEditDraft?>,
    localOutcome: MutableState<NativeMeetingOutcomeDraft?>,
) {
    TextButton(
        onClick = {
            if (active() && body != null) {
                // Capture the snapshot of whichever draft matches the editor kind
                val source = if (kind == "update") {
                    // Kind "update" needs a non-null edit draft; any other kind needs the outcome
                    // draft, or else requireNotNull throws.
                    val edit = requireNotNull(localEdit.value)
                    edit.source
                } else {
                    val outcome = requireNotNull(localOutcome.value)
                    outcome.source
                }
                onCapture(source, body)
            }
        },
        enabled = body != null && active(),
    ) { Text("Save changes") }
}
