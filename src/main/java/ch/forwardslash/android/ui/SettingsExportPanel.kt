/*
 * Loads the export status for one scope, lets the user confirm and send an export request, and
 * polls every 15 seconds while a request is queued or building or its outcome is unknown. All
 * state is remembered per api and exportScope, so changing either starts over with a fresh load.
 * load and requestExport share the statusLoading and requesting flags, so only one network call
 * runs at a time. requestExport always ends with a load to reconcile the server state. When
 * requestMutationUnknown is set, normal requests stay blocked until a load sees a request id other
 * than previousRequestId, or the user forces a retry.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsExportStatus
import ch.forwardslash.android.data.parseSettingsExportStatus
import ch.forwardslash.android.data.retainTargetCommand

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shows the export status for one scope and lets the user request an export
// whose download link is sent by email.
@Composable
fun SettingsExportPanel(
    api: ForwardslashApi,
    exportScope: String,
    canRequest: Boolean,
    onSessionExpired: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on api and exportScope, so switching scope drops the previous scope's status, errors
    // and pending flags.
    var status by remember(api, exportScope) { mutableStateOf<SettingsExportStatus?>(null) }
    var statusLoading by remember(api, exportScope) { mutableStateOf(false) }
    var requesting by remember(api, exportScope) { mutableStateOf(false) }
    var requestMutationUnknown by remember(api, exportScope) { mutableStateOf(false) }
    var previousRequestId by remember(api, exportScope) { mutableStateOf<String?>(null) }
    var acceptedRequestId by remember(api, exportScope) { mutableStateOf<String?>(null) }
    var confirmRequestOpen by remember(api, exportScope) { mutableStateOf(false) }
    var error by remember(api, exportScope) { mutableStateOf<String?>(null) }
    val activeRequest = status?.request
    // A request whose outcome is unknown is polled even when no active request is visible, so a
    // load can detect the new request id.
    val canPollActiveRequest = activeRequest?.status == "queued" || activeRequest?.status == "building" || requestMutationUnknown

    fun load(clearError: Boolean = true) {
        // Dropping the call rather than queuing it keeps a refresh from racing an in-flight export
        // request.
        if (statusLoading || requesting) return
        statusLoading = true
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getSettingsExportStatus(exportScope) }
                // Expiry is reported but handling continues, so a 401 body that does not parse
                // also sets the error message.
                if (response.status == 401) onSessionExpired()
                val parsed = if (response.isSuccess) parseSettingsExportStatus(response.body) else null
                if (parsed != null) {
                    status = parsed
                    if (clearError) error = null
                    // A request other than the one seen before the unconfirmed command resolves it.
                    if (requestMutationUnknown && parsed.request != null && parsed.request.id != previousRequestId) {
                        requestMutationUnknown = false
                    }
                } else {
                    // Clearing status on 403 disables both request buttons, since they require a
                    // non-null status; other failures keep the last known status on screen.
                    if (response.status == 403) status = null
                    error = response.message ?: "Export status could not be refreshed."
                }
            } finally {
                statusLoading = false
            }
        }
    }

    fun requestExport(forceAfterUnknownCommand: Boolean = false) {
        // A plain request is refused while an outcome is unknown; only the Retry button passes
        // forceAfterUnknownCommand to get past that check.
        if (!canRequest || statusLoading || requesting || status == null || (requestMutationUnknown && !forceAfterUnknownCommand)) return
        // A forced retry keeps the request id observed before the unconfirmed command.
        if (!forceAfterUnknownCommand) previousRequestId = status?.request?.id
        // Setting requesting before launching blocks concurrent load calls and disables the
        // dialog's buttons and dismissal.
        requesting = true
        error = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.requestSettingsExport(exportScope) }
                if (response.status == 401) onSessionExpired()
                val data = response.body?.optJSONObject("data")
                val requestId = (data?.opt("requestId") as? String)?.takeIf { it.isNotBlank() }
                // Acceptance needs all three: a success response, a non-blank requestId, and
                // data.status exactly "queued". For example, a success response reporting
                // "building" goes to the failure branch.
                if (response.isSuccess && requestId != null && data?.opt("status") == "queued") {
                    acceptedRequestId = requestId
                    requestMutationUnknown = false
                    confirmRequestOpen = false
                } else {
                    // retainTargetCommand's result decides whether this failure leaves the outcome
                    // unknown, which blocks further plain requests.
                    requestMutationUnknown = retainTargetCommand(response.status, response.errorCode, false)
                    confirmRequestOpen = false
                    error = response.message ?: "The export request could not be confirmed. Refresh its status before requesting another."
                }
            } finally {
                requesting = false
            }
            // This runs after the finally block has cleared requesting; otherwise load's guard
            // would return without refreshing.
            load(clearError = false)
        }
    }

    LaunchedEffect(api, exportScope) { load() }
    // The effect restarts whenever the active status or the unknown flag changes, which cancels
    // any running loop; the loop ends once neither condition holds.
    LaunchedEffect(activeRequest?.status, requestMutationUnknown) {
        if (!canPollActiveRequest) return@LaunchedEffect
        // The first refresh happens immediately from the explicit load above.
        while (true) {
            // The loop waits before each load, so polls run every 15 seconds and none is sent at
            // once.
            delay(15_000)
            load(clearError = false)
        }
    }

    FsCard {
        Text(
            if (exportScope == "suppression") "Export suppression register CSV" else "Export workspace data",
            style = MaterialTheme.typography.titleMedium,
        )
        Text("The download link is sent by email. Only workspace owners can request exports. Workspace exports and suppression exports share a one-per-hour limit.")
        TextButton(onClick = { load() }, enabled = !requesting && !statusLoading) { Text("Refresh") }
        if (statusLoading || requesting) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { FsBanner(it, isError = true) }
        // The accepted id is shown only until a loaded status reports that same request.
        acceptedRequestId?.takeIf { status?.request?.id != it }?.let { Text("Request accepted: $it. Waiting for its status.") }
        status?.request?.let { request ->
            Text("Status: ${request.status.replaceFirstChar { it.uppercase() }}")
            Text("Recipient: ${request.emailedTo}")
            request.sizeBytes?.let { Text("Size: $it bytes") }
            request.expiresAt?.let {
                // Instant.parse throws on text that is not ISO-8601, so any parse or format
                // failure shows "Unavailable" instead.
                val formatted = runCatching {
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                        .withZone(ZoneId.systemDefault()).format(Instant.parse(it))
                }.getOrDefault("Unavailable")
                Text("Email link expires: $formatted")
            }
            if (request.status == "ready") {
                Text("Check the recipient's email for the download link.")
            }
        } ?: status?.let { Text("No export request in this scope.") }
        if (requestMutationUnknown) {
            Text("An export request is unconfirmed. A refresh can find the current export; retrying may be rate limited.")
            TextButton(
                onClick = { requestExport(forceAfterUnknownCommand = true) },
                enabled = canRequest && !requesting && !statusLoading && status != null,
            ) { Text("Retry request") }
        }
        // This stays disabled while a request is queued or building, while an outcome is unknown,
        // and until a status has loaded.
        FsButton(
            text = if (exportScope == "suppression") "Request CSV by email" else "Request data export by email",
            onClick = { confirmRequestOpen = true },
            enabled = canRequest && !requesting && !statusLoading && !requestMutationUnknown && status != null &&
                status?.request?.status !in listOf("queued", "building"),
        )
    }

    if (confirmRequestOpen) {
        AlertDialog(
            onDismissRequest = { if (!requesting) confirmRequestOpen = false },
            confirmButton = {
                TextButton(onClick = { requestExport() }, enabled = !requesting && !statusLoading) { Text("Request") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRequestOpen = false }, enabled = !requesting) { Text("Cancel") }
            },
            title = { Text("Request export?") },
            text = {
                Text(
                    if (exportScope == "suppression")
                        "Export the entire workspace suppression register, including outstanding and completed entries. Screen filters do not narrow this CSV."
                    else "Request a workspace data archive. The server emails its download link to the requester.",
                )
            },
        )
    }
}
