/*
 * The page image upload panel's state (written from PagesScreen's asset section, the card
 * PageAssetPanel and its Upload button, uploadButtonContent): picks a file, has the upload reviewed,
 * sends it once through uploadPageAssetResponse under a saved hold, and hands a stored image's URL
 * to the settings editor. An unconfirmed upload keeps its hold until
 * the user reviews and releases it.
 */
package ch.forwardslash.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageAssetFile
import ch.forwardslash.android.data.PageAssetHold
import ch.forwardslash.android.data.PageAssetReceipt
import ch.forwardslash.android.data.canReleasePageAssetHold
import ch.forwardslash.android.data.parsePageAssetReceipt
import ch.forwardslash.android.data.readPageAssetFile
import ch.forwardslash.android.data.retainTargetCommand
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State that matters only for the current page is kept with remember keyed on api and pageId, so a
 * new API or page starts it empty. The chosen destination and the hold use rememberSaveable keyed
 * on pageId, so they survive recreation. A non-null confirmedFile opens the upload dialog, and a
 * non-null reviewedJson opens the release dialog.
 */
@Composable
internal fun PageAssetUpload(
    api: ForwardslashApi,
    pageId: String,
    enabled: Boolean,
    onSessionExpired: () -> Unit,
    showBusy: (Boolean) -> Unit,
    setSettings: (String, String) -> Unit,
    presentation: NativePagePresentation,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember(api, pageId) { mutableStateOf(false) }
    val error = remember(api, pageId) { mutableStateOf<String?>(null) }
    val file = remember(api, pageId) { mutableStateOf<PageAssetFile?>(null) }
    // The file whose upload is being reviewed; the dialog's Upload button sends it.
    val confirmedFile = remember(api, pageId) { mutableStateOf<PageAssetFile?>(null) }
    val receipt = remember(api, pageId) { mutableStateOf<PageAssetReceipt?>(null) }
    val reviewedJson = remember(api, pageId) { mutableStateOf<String?>(null) }
    var destination by rememberSaveable(pageId) { mutableStateOf("Logo") }
    // The hold is saveable so that one written before a recreate is still present afterwards,
    // which keeps choosing and confirming disabled in the panel.
    val pendingJson = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    // Given the "asset" key, the current hold and a lambda that clears it.
    PageWriteLeaseCleanup(api, "asset", pendingJson.value) { pendingJson.value = null }
    // A null uri, as when the picker is cancelled, leaves file and error unchanged.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            // requireNotNull turns a null stream into a failure. A missing type is passed as an
            // empty string. On failure the earlier file stays selected and only the error changes.
            runCatching {
                requireNotNull(resolver.openInputStream(uri)).use { readPageAssetFile(it, resolver.getType(uri).orEmpty()) }
            }.onSuccess { file.value = it; error.value = null }.onFailure { error.value = it.message ?: "This image could not be read." }
        }
    }
    FsCard {
        // onConfirmation opens the upload dialog through confirmedFile, and reviewHold copies the
        // hold into reviewedJson to open the release dialog. The trailing call runs the panel's
        // invoke.
        PageAssetPanel(
            enabled, pendingJson.value, busy.value, error.value, file.value, receipt.value, destination, { confirmedFile.value = it },
            { destination = it }, setSettings, pick, { reviewedJson.value = pendingJson.value },
        )()
    }
    // Tapping outside does nothing while busy, so the dialog cannot be dismissed during an upload.
    confirmedFile.value?.let { captured ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmedFile.value = null },
            title = { Text("Upload page image?") },
            text = { Text("Store this ${captured.mime} image (${captured.bytes.size} bytes) as a page asset. It is sent once; an unconfirmed upload is held for review.") },
            confirmButton = uploadButtonContent(
                enabled, busy, pendingJson, pageId, reviewedJson, error, receipt, file, confirmedFile, showBusy, api, presentation, scope,
                onSessionExpired, captured,
            ),
            dismissButton = { TextButton(onClick = { confirmedFile.value = null }, enabled = !busy.value) { Text("Cancel") } },
        )
    }
    // reviewed is the hold as it stood when review opened. Release clears both the hold and the
    // dialog, while Keep hold only closes the dialog.
    reviewedJson.value?.let { reviewed ->
        AlertDialog(
            onDismissRequest = { reviewedJson.value = null },
            title = { Text("Release held upload?") },
            text = { Text("Stop tracking the unconfirmed upload. The server may keep an unused image; no request is repeated.") },
            confirmButton = {
                TextButton(
                    onClick = { pendingJson.value = null; reviewedJson.value = null },
                    enabled = canReleasePageAssetHold(pendingJson.value, reviewed, pageId, enabled, busy.value),
                ) { Text("Release") }
            },
            dismissButton = { TextButton(onClick = { reviewedJson.value = null }) { Text("Keep hold") } },
        )
    }
}

/**
 * Sends the reviewed file once under a saved hold. Another upload cannot start while one is held;
 * a receipt that matches the hold clears it, anything else keeps it (when the reply may have been
 * applied) for review.
 */
internal fun upload(
    enabled: Boolean, pageId: String, setBusy: (Boolean) -> Unit, api: ForwardslashApi, presentation: NativePagePresentation,
    scope: CoroutineScope, busy: MutableState<Boolean>, pendingJson: MutableState<String?>, reviewedJson: MutableState<String?>,
    error: MutableState<String?>, receipt: MutableState<PageAssetReceipt?>, file: MutableState<PageAssetFile?>,
    confirmedFile: MutableState<PageAssetFile?>, onSessionExpired: () -> Unit, captured: PageAssetFile,
) {
    // Returns with no side effects when disabled, busy or already holding, so a second tap cannot
    // send a second request.
    if (!enabled || busy.value || pendingJson.value != null) return
    // The random id makes each hold distinct, and the same hold is later given to
    // parsePageAssetReceipt to match the reply.
    val hold = PageAssetHold(pageId, captured.mime, captured.bytes.size, UUID.randomUUID().toString())
    // The hold is saved before the request is launched, so it exists even if the reply never
    // arrives.
    pendingJson.value = hold.toJson(); reviewedJson.value = null; confirmedFile.value = null
    busy.value = true; error.value = null; setBusy(true)
    // Captured before launching. When valid() later returns false, the reply is dropped and busy
    // is not reset here.
    val valid = api.captureNativePageWriteGuard(presentation)
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { uploadPageAssetResponse(api, pageId, captured, presentation, hold, valid) }
            if (!valid()) return@launch
            // Does not return, so the reply still goes through receipt parsing below.
            if (response.status == 401) onSessionExpired()
            val stored = parsePageAssetReceipt(response, hold)
            if (stored != null) {
                // A matching receipt releases the hold and clears the selection, and the receipt
                // shows the destination picker.
                pendingJson.value = null; receipt.value = stored; file.value = null
            } else {
                // When retainTargetCommand returns false the hold is dropped and a new upload may
                // start. The error is shown in both cases.
                if (!retainTargetCommand(response.status, response.errorCode, false)) pendingJson.value = null
                error.value = response.message ?: "This upload is unconfirmed. The server may have stored an unused image."
            }
        } finally {
            // Also runs after the early return and on an exception from the request.
            if (valid()) { busy.value = false; setBusy(false) }
        }
    }
}
