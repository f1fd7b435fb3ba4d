/*
 * Shows the publish controls and the submission list for one form. Publishing and unpublishing go
 * through a confirmation dialog that calls the API on the IO dispatcher and reports success to the
 * caller through onChanged. Submissions load only once the list is opened or refreshed, and they
 * are kept in local state. Deletes are confirmed in a second dialog and remove the item from that
 * state without reloading. Every call checks for status 401 and then reports it through
 * onSessionExpired, but handling of the response still continues after that callback.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.FormSubmission
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseFormSubmissions
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The published flag only decides which endpoint and labels are used, so the panel reflects a new
 * publish state only when the caller passes a new value. onSubmissionClick fires on every expand
 * or collapse of a row, and by default it does nothing.
 */
@Composable
fun FormSubmissionsPanel(
    formId: String,
    published: Boolean,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onChanged: () -> Unit,
    onSubmissionClick: (String) -> Unit = {}
) {
    // Coroutines launched here belong to this composition and are cancelled when the panel leaves
    // it.
    val scope = rememberCoroutineScope()
    // Every state value is keyed on formId, so a different form starts with the list hidden and
    // empty, no dialogs open and no error.
    var submissions by remember(formId) { mutableStateOf<List<FormSubmission>>(emptyList()) }
    var submissionsVisible by remember(formId) { mutableStateOf(false) }
    val loadingState = remember(formId) { mutableStateOf(false) }
    var loading by loadingState
    var error by remember(formId) { mutableStateOf<String?>(null) }
    // Holds the id of the submission waiting for delete confirmation, and a non-null value opens
    // the delete dialog.
    var deleteMessage by remember(formId) { mutableStateOf<String?>(null) }
    var publishDialogOpen by remember(formId) { mutableStateOf(false) }
    // busy guards only publishing, while loading guards both list loads and deletes, so a refresh
    // and a delete can never run at the same time.
    var busy by remember(formId) { mutableStateOf(false) }
    // Only one row can be expanded at a time, because expanding a row replaces this single id.
    var expandedId by remember(formId) { mutableStateOf<String?>(null) }
    // A retry tap in a row stages its submission here; the confirmation dialog below sends it.
    val retryConfirmation = remember(formId) { mutableStateOf<FormSubmission?>(null) }
    val retryingId = remember(formId) { mutableStateOf<String?>(null) }

    fun loadSubmissions() {
        // Ignores repeated taps while a request is still running, so two loads never overlap.
        if (loading) return
        loading = true
        error = null
        scope.launch {
            try {
                val response = loadFormSubmissionsResponse(api, formId)
                if (response.status == 401) onSessionExpired()
                // parsed is null when the response failed or when parseFormSubmissions returns
                // null for it, and both cases leave the previous list in place and set the error.
                val parsed = if (response.isSuccess) parseFormSubmissions(response.body) else null
                if (parsed != null) {
                    submissions = parsed
                } else {
                    error = response.message ?: "Submissions could not be loaded. Try again."
                }
            } finally {
                // Runs even when the call throws, so the buttons never stay disabled after a
                // failure.
                loading = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        // Disabled during a publish change and also during any list load or delete.
        FsOutlinedButton(
            onClick = { publishDialogOpen = true },
            enabled = !busy && !loading
        ) {
            Text(if (published) "Unpublish form" else "Publish form")
        }

        // One banner serves load, publish and delete errors. It is cleared only when a new load or
        // publish begins, so a delete error stays until one of those runs.
        error?.let { FsBanner(it, isError = true) }

        if (!submissionsVisible) {
            // The first tap shows the list and loads it. Hiding the list and opening it again
            // comes back through this branch, so it loads again.
            TextButton(
                onClick = {
                    submissionsVisible = true
                    loadSubmissions()
                },
                enabled = !loading
            ) { Text("View submissions") }
        } else {
            // Hides the list without clearing it or cancelling a load in progress.
            TextButton(
                onClick = { submissionsVisible = false }
            ) { Text("Submissions") }

            TextButton(
                onClick = { loadSubmissions() },
                enabled = !loading
            ) { Text("Refresh submissions") }

            if (loading) CircularProgressIndicator()
            // A failed first load shows only the error banner, not this empty-state text.
            if (!loading && submissions.isEmpty() && error == null) {
                Text("No submissions yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            LazyColumn(modifier = Modifier.height(360.dp)) {
                // Rows show the answers, the notification state and its retry (FormSubmissionsPanelItemContent).
                formSubmissionItems(submissions, onSubmissionClick, retryingId, loadingState, retryConfirmation)
            }
        }
    }

    retryConfirmation.value?.let { submission ->
        AlertDialog(
            onDismissRequest = { if (retryingId.value == null) retryConfirmation.value = null },
            confirmButton = {
                TextButton(enabled = retryingId.value == null, onClick = {
                    retryingId.value = submission.id
                    error = null
                    scope.launch {
                        try {
                            val response = withContext(Dispatchers.IO) {
                                retryFormNotificationResponse(api, formId, submission.id)
                            }
                            if (response.status == 401) onSessionExpired()
                            if (response.isSuccess) loadSubmissions() else error = response.message ?: "The notification could not be retried."
                        } finally {
                            retryingId.value = null
                            retryConfirmation.value = null
                        }
                    }
                }) { Text("Retry") }
            },
            dismissButton = { TextButton(onClick = { retryConfirmation.value = null }) { Text("Cancel") } },
            title = { Text("Retry notification?") },
            text = { Text("The form notification for this submission is sent again.") },
        )
    }

    if (publishDialogOpen) {
        // Closing or cancelling the dialog leaves the state unchanged. The endpoint it calls is
        // chosen from published at the moment Confirm is tapped.
        AlertDialog(
            onDismissRequest = { publishDialogOpen = false },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                val response = withContext(Dispatchers.IO) {
                                    api.setFormPublished(formId, !published, UUID.randomUUID().toString())
                                }
                                if (response.status == 401) onSessionExpired()
                                // A conflict shows this fixed text in place of any server message.
                                if (response.status == 409) {
                                    error = "Cancel form changes before publishing or unpublishing it."
                                } else if (response.isSuccess) {
                                    // The panel does not change its own labels after success and
                                    // relies on the caller to respond through onChanged.
                                    onChanged()
                                } else {
                                    error = response.message ?: "Form could not be updated."
                                }
                            } finally {
                                // The dialog closes on success and failure alike, and any failure
                                // remains visible in the banner.
                                busy = false
                                publishDialogOpen = false
                            }
                        }
                    }
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { publishDialogOpen = false }) { Text("Cancel") }
            },
            title = { Text(if (published) "Unpublish form?" else "Publish form?") },
            text = {
                Text(
                    if (published) {
                        "New submissions will stop."
                    } else {
                        "This form will accept new submissions."
                    }
                )
            }
        )
    }

    // The dialog captures this id, so Confirm deletes the submission that was chosen even if the
    // list changes.
    deleteMessage?.let { submissionId ->
        AlertDialog(
            onDismissRequest = { deleteMessage = null },
            confirmButton = {
                TextButton(
                    enabled = !loading,
                    onClick = {
                        loading = true
                        scope.launch {
                            // Setting loading first disables Refresh, every Delete button and this
                            // Confirm button until the request finishes.
                            try {
                                val response = withContext(Dispatchers.IO) {
                                    api.deleteSubmission(formId, submissionId)
                                }
                                if (response.status == 401) onSessionExpired()
                                if (response.isSuccess) {
                                    // Removes the item locally instead of reloading the list, and
                                    // drops the expansion if the deleted row was the one open.
                                    submissions = submissions.filterNot { it.id == submissionId }
                                    if (expandedId == submissionId) expandedId = null
                                } else {
                                    error = response.message ?: "Submission could not be deleted."
                                }
                            } finally {
                                loading = false
                                // The dialog closes whatever the outcome.
                                deleteMessage = null
                            }
                        }
                    }
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { deleteMessage = null }) { Text("Cancel") }
            },
            title = { Text("Delete submission?") },
            text = { Text("The submission will be removed. This cannot be undone.") }
        )
    }
}
