/*
 * The page image upload panel's state (written from PagesScreen's asset section and the card
 * PageAssetPanel): picks a file, sends it once through uploadPageAssetResponse under a saved hold,
 * and hands a stored image's URL to the settings editor. An unconfirmed upload keeps its hold until
 * the user reviews and releases it.
 */
package ch.forwardslash.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    var busy by remember(api, pageId) { mutableStateOf(false) }
    var error by remember(api, pageId) { mutableStateOf<String?>(null) }
    var file by remember(api, pageId) { mutableStateOf<PageAssetFile?>(null) }
    var receipt by remember(api, pageId) { mutableStateOf<PageAssetReceipt?>(null) }
    var reviewedJson by remember(api, pageId) { mutableStateOf<String?>(null) }
    var destination by rememberSaveable(pageId) { mutableStateOf("Logo") }
    var pendingJson by rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    PageWriteLeaseCleanup(api, "asset", pendingJson) { pendingJson = null }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            runCatching {
                requireNotNull(resolver.openInputStream(uri)).use { readPageAssetFile(it, resolver.getType(uri).orEmpty()) }
            }.onSuccess { file = it; error = null }.onFailure { error = it.message ?: "This image could not be read." }
        }
    }
    fun upload(selected: PageAssetFile) {
        if (!enabled || busy || pendingJson != null) return
        val hold = PageAssetHold(pageId, selected.mime, selected.bytes.size, UUID.randomUUID().toString())
        pendingJson = hold.toJson(); busy = true; error = null; showBusy(true)
        val valid = api.captureNativePageWriteGuard(presentation)
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { uploadPageAssetResponse(api, pageId, selected, presentation, hold, valid) }
                if (!valid()) return@launch
                if (response.status == 401) onSessionExpired()
                val stored = parsePageAssetReceipt(response, hold)
                if (stored != null) {
                    pendingJson = null; receipt = stored; file = null
                } else {
                    if (!retainTargetCommand(response.status, response.errorCode, false)) pendingJson = null
                    error = response.message ?: "This upload is unconfirmed. The server may have stored an unused image."
                }
            } finally {
                if (valid()) { busy = false; showBusy(false) }
            }
        }
    }
    FsCard {
        PageAssetPanel(
            enabled, pendingJson, busy, error, file, receipt, destination, { it?.let(::upload) }, { destination = it },
            setSettings, pick, { reviewedJson = pendingJson },
        )()
    }
    reviewedJson?.let { reviewed ->
        AlertDialog(
            onDismissRequest = { reviewedJson = null },
            title = { Text("Release held upload?") },
            text = { Text("Stop tracking the unconfirmed upload. The server may keep an unused image; no request is repeated.") },
            confirmButton = {
                TextButton(
                    onClick = { pendingJson = null; reviewedJson = null },
                    enabled = canReleasePageAssetHold(pendingJson, reviewed, pageId, enabled, busy),
                ) { Text("Release") }
            },
            dismissButton = { TextButton(onClick = { reviewedJson = null }) { Text("Keep hold") } },
        )
    }
}
