/*
 * Renders the footer buttons of a multi-stage contact import, driven by a shared string stage and
 * a loading flag. Choosing a file hands control to contactImportFileAction, which gets the
 * loading, error and history states and reports the next stage through its callback. Back steps
 * the stage backwards, and the last button calls onDismiss. Every button is disabled while loading
 * is true, so no second action can start mid-request.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ContactImportButtons(
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val onDismiss: () -> Unit,
    private val stage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val history: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun invoke() {
        // The action is rebuilt only when scope, api or onSessionExpired change; the state holders
        // it receives are the ones passed when it was first built.
        val onFileChosen = remember(scope, api, onSessionExpired) {
            contactImportFileAction(scope, onSessionExpired, loading, error, api, history) {
                stage.value = it
            }
        }
        val onBack = remember {
            {
                // Back walks confirm to preview to mapping, and any other stage falls to "file";
                // for example, pressing Back on "mapping" lands on "file".
                stage.value = when (stage.value) {
                    "confirm" -> "preview"
                    "preview" -> "mapping"
                    else -> "file"
                }
            }
        }

        Row(verticalAlignment = Alignment.Top) {
            // The file chooser only appears on the first stage.
            if (stage.value == "file") {
                TextButton(
                    onClick = onFileChosen,
                    enabled = !loading.value,
                ) {
                    Text("Choose CSV file")
                }
            }
            // Back is hidden on "file", where there is nothing earlier, and on "history" and
            // "result".
            if (
                stage.value != "file" &&
                stage.value != "history" &&
                stage.value != "result"
            ) {
                TextButton(
                    onClick = onBack,
                    enabled = !loading.value,
                ) {
                    Text("Back")
                }
            }
            // Dismiss is always shown, and its label comes from ContactImportDismissLabel based on
            // the current stage.
            TextButton(
                onClick = onDismiss,
                enabled = !loading.value,
            ) {
                ContactImportDismissLabel(stage)
            }
        }
    }
}
