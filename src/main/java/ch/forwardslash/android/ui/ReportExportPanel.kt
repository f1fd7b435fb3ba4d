/*
 * Renders a card for a CRM report receipt. When the receipt carries CSV text, the card offers
 * saving it to a document or sharing it. When it carries a job id, the card shows the export
 * status, which the API fetches only when the user asks for it, plus a download link and a
 * regenerate action for finished-but-failed states. A lifecycle observer tracks whether the screen
 * is visible and bumps a generation counter whenever it hides, and each status request compares
 * its stamp with the counter through isCurrentReportResponse before touching state. A separate
 * effect clears the download URL at the earliest expiry, and the Download click checks the link
 * again before opening it.
 */
package ch.forwardslash.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import ch.forwardslash.android.data.CrmExportStatus
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.isCurrentReportResponse
import ch.forwardslash.android.data.parseCrmExportStatus
import ch.forwardslash.android.data.safeExportDownloadUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Duration
import java.time.Instant

@Composable
fun ReportExportPanel(
    receipt: CrmReportResult,
    filename: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    enabled: Boolean = true,
    onRegenerate: () -> Unit,
    regenerateEnabled: Boolean = enabled,
    regenerateLabel: String = "Start a new export",
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = ViewTreeLifecycleOwner.get(LocalView.current)
    // These two are keyed on api as well as the receipt, so swapping the API instance resets
    // visibility tracking; the per-receipt state below (status, busy, error, saved) resets only
    // when jobId or csv changes.
    var surfaceActive by remember(api, receipt.jobId, receipt.csv) { mutableStateOf(false) }
    var surfaceGeneration by remember(api, receipt.jobId, receipt.csv) { mutableStateOf(0L) }
    var status by remember(receipt.jobId, receipt.csv) { mutableStateOf<CrmExportStatus?>(null) }
    var busy by remember(receipt.jobId, receipt.csv) { mutableStateOf(false) }
    var error by remember(receipt.jobId, receipt.csv) { mutableStateOf<String?>(null) }
    var saved by remember(receipt.jobId, receipt.csv) { mutableStateOf<String?>(null) }
    // Not keyed on the receipt: it only carries the text from the Save click to the picker
    // callback, so the callback writes the CSV that was shown when the user clicked.
    var csvToSave by remember { mutableStateOf<String?>(null) }
    val saveCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        val csv = csvToSave
        // Cleared before writing so a later picker result cannot reuse old text; a null uri,
        // meaning the picker was cancelled, writes nothing and sets no message.
        csvToSave = null
        if (uri != null && csv != null) {
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // checkNotNull turns a missing stream into an exception, so runCatching
                        // shows the failure banner instead of reporting success.
                        checkNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(csv.toByteArray()) }
                    }
                }.onSuccess { saved = "CSV saved." }
                    .onFailure { error = "The CSV could not be saved." }
            }
        }
    }
    DisposableEffect(lifecycleOwner, api, receipt.jobId, receipt.csv) {
        // Set when the effect starts; after a stop, ON_START sets it again without touching the
        // generation.
        surfaceActive = true
        // Leaving the screen invalidates responses for requests started before.
        fun hide() {
            surfaceActive = false
            // Bumping the generation means a request stamped earlier no longer matches, even if
            // the screen becomes active again before its response arrives; for example, a request
            // takes stamp 3, ON_STOP raises the counter to 4, and ON_START reactivates, so the
            // response carries 3 against 4.
            surfaceGeneration += 1
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> hide()
                Lifecycle.Event.ON_START -> surfaceActive = true
                else -> Unit
            }
        }
        // The owner can be null when the view has none; then only disposal hides the surface.
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
            // Disposal, whether from leaving composition or from a key change, also invalidates
            // requests that are still in flight.
            hide()
        }
    }

    // Drop the download link once the earliest expiry has passed.
    LaunchedEffect(status?.downloadExpiresAt, status?.expiresAt) {
        // Both expiry strings are parsed as ISO-8601 instants, and missing or unparseable ones are
        // skipped; if none remain, the effect returns and the link stays.
        val deadline = listOfNotNull(status?.downloadExpiresAt, status?.expiresAt)
            .mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
            .minOrNull() ?: return@LaunchedEffect
        // A negative remainder clamps to zero, and the extra 50 ms lands the clear just past the
        // deadline: with 2 s left it waits 2050 ms, and with an expiry already past it waits 50
        // ms.
        val millis = Duration.between(Instant.now(), deadline).toMillis().coerceAtLeast(0) + 50
        delay(millis)
        // Reads status at wake-up rather than a captured copy; a change in either expiry restarts
        // the effect and cancels the pending wait.
        status = status?.copy(downloadUrl = null)
    }

    fun refresh() {
        val job = receipt.jobId
        // Does nothing without a job id, while a request is pending, when the panel is disabled,
        // or while the surface is hidden.
        if (job == null || busy || !enabled || !surfaceActive) return
        val stamp = surfaceGeneration
        busy = true
        error = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getExportStatus(job) }
                if (!isCurrentReportResponse(surfaceActive, surfaceGeneration, stamp)) return@launch
                // Does not return here, so the response still goes through the success and error
                // branches below.
                if (response.status == 401) onSessionExpired()
                if (response.isSuccess) {
                    val parsed = parseCrmExportStatus(response.body)
                    // An "unknown" state keeps the previous status and only shows a retry message.
                    if (parsed.state == "unknown") {
                        error = "The export status could not be verified. Retry."
                    } else {
                        status = parsed
                    }
                } else {
                    error = response.message ?: "The export status could not be loaded."
                }
            } finally {
                // Runs even when the response is discarded or the call throws, so the Refresh
                // button never stays disabled.
                busy = false
            }
        }
    }

    FsCard {
        val csvText = receipt.csv
        if (csvText != null) {
            Text("CSV ready (${receipt.rowCount} records).")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FsButton(
                    text = "Save CSV",
                    onClick = { csvToSave = csvText; saveCsvLauncher.launch(filename) },
                    enabled = enabled,
                )
                TextButton(
                    enabled = enabled,
                    onClick = {
                        runCatching {
                            // Any exception from starting the chooser is turned into a banner
                            // instead of crashing the click handler.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_TEXT, csvText),
                                    "Share CSV",
                                ),
                            )
                        }.onFailure { error = "CSV sharing is unavailable." }
                    },
                ) { Text("Share") }
            }
        }
        val jobId = receipt.jobId
        if (jobId != null) {
            Text("Record export (${receipt.rowCount} estimated records)")
            // Before any status loads, the label reads "queued"; underscores become spaces, so
            // "in_progress" shows as "in progress".
            val currentState = status?.state?.replace('_', ' ') ?: "queued"
            Text("Status: $currentState")
            status?.let { current ->
                if (current.processed != null && current.total != null) {
                    // Progress appears only when both counts are present.
                    Text("${current.processed} / ${current.total} processed")
                }
                current.rowCount?.let { Text("$it records") }
                when (current.state) {
                    "errored" -> Text("The export failed. Start a new export.")
                    "expired" -> Text("The export has expired. Start a new export.")
                    "canceled" -> Text("The export was canceled. Start a new export.")
                }
            }
            TextButton(
                enabled = enabled && !busy,
                onClick = { refresh() },
            ) { Text("Refresh") }
            status?.let { current ->
                if (current.downloadUrl != null) {
                    // The link is checked again at click time against the state, both expiries and
                    // the current time, so an expired link is not opened even if the timer has not
                    // fired yet; a rejected link is dropped and the user is told to refresh.
                    TextButton(
                        enabled = enabled && !busy,
                        onClick = {
                            val externalUrl = safeExportDownloadUrl(
                                current.downloadUrl,
                                current.state,
                                current.downloadExpiresAt,
                                current.expiresAt,
                                Instant.now(),
                            )
                            if (externalUrl == null) {
                                status = current.copy(downloadUrl = null)
                                error = "The download link expired. Refresh the download link."
                            } else {
                                runCatching { uriHandler.openUri(externalUrl) }.onFailure {
                                    error = "The export link could not be opened."
                                }
                            }
                        },
                    ) { Text("Download") }
                } else if (current.state == "done") {
                    // A done export whose link was cleared, for example by the expiry timer, asks
                    // for a refresh instead of showing Download.
                    Text("Refresh the download link to retrieve this export.")
                }
                // Only these terminal states offer regeneration, and the button stays disabled
                // while busy or when either enabled flag is false.
                if (current.state in setOf("errored", "expired", "canceled")) {
                    TextButton(
                        enabled = enabled && regenerateEnabled && !busy,
                        onClick = onRegenerate,
                    ) { Text(regenerateLabel) }
                }
            }
        }
        error?.let { FsBanner(it, true) }
        // The save message is keyed on the receipt, so it stays until the receipt's jobId or csv
        // changes.
        saved?.let { Text(it) }
    }
}
