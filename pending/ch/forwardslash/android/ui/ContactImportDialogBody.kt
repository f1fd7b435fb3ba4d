/*
 * Renders the single action button of the contact import dialog, picked by the current stage
 * string. All dialog state arrives as shared MutableState values or a snapshot map, so button
 * handlers read and write the same values the rest of the dialog observes. Setting stage.value
 * recomposes this body with a different button. Most buttons are disabled while loading is true,
 * so a second request cannot be started while one is running.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun ContactImportDialogBody(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onImportApplied: () -> Unit,
    onDismiss: () -> Unit,
    stage: MutableState<String>,
    loading: MutableState<Boolean>,
    mapping: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    duplicatePolicy: MutableState<String>,
    analyzeIdempotencyKey: MutableState<String>,
    selectedFilename: MutableState<String>,
    selectedCsv: MutableState<String>,
    stalePreview: MutableState<Boolean>,
    error: MutableState<String?>,
    analysis: MutableState<JSONObject?>,
    commitRunId: MutableState<String>,
    commitIdempotencyKey: MutableState<String>,
    result: MutableState<JSONObject?>,
) {
// A stage string that matches no branch renders no button. For Continue, a missing preview object
// or a missing count counts as 0. For example, created 0 and updated 3 sums to 3 and enables the
// button, while a null analysis sums to 0 and keeps it disabled.
when (stage.value) {
    "file" -> Button(
        onClick = { picker.launch(arrayOf("text/*", "application/csv", "application/vnd.ms-excel")) },
        enabled = !loading.value,
    ) { Text("Choose CSV file") }
    "mapping" -> Button(
        onClick = { review(scope, loading, mapping, duplicatePolicy, analyzeIdempotencyKey, onSessionExpired, selectedFilename, selectedCsv, api, stalePreview, error, analysis, commitRunId, stage) },
        enabled = !loading.value && selectedCsv.value.isNotBlank(),
    ) { Text("Preview") }
    "preview" -> Button(
        onClick = {
            stage.value = "confirm"
        },
        // Only allow continuing when the preview would create or update at least one contact.
        enabled = !loading.value && ((analysis.value?.optJSONObject("preview")?.optInt("created") ?: 0) + (analysis.value?.optJSONObject("preview")?.optInt("updated") ?: 0)) > 0,
    ) { Text("Continue") }
    "confirm" -> Button(
        onClick = { commit(scope, onImportApplied, loading, commitRunId, commitIdempotencyKey, onSessionExpired, selectedFilename, selectedCsv, api, stalePreview, error, result, stage, analysis, analyzeIdempotencyKey) },
        enabled = !loading.value,
    ) { Text("Confirm import") }
"result", "history" -> Button(onClick = onDismiss) { Text("Close") }
}
}
