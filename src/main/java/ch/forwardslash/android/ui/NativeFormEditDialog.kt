/*
 * Edits the native Form behind a page's contact section, on the page screen's own presentation.
 * The Form is read through nativeFormWorkspace; edits are parked as a private draft (the draft
 * store's compare-and-set decides which edit stands) and shown through NativeFormEditDialogContent.
 * Save stages the draft's patch, sends it, and reads the Form again so the acknowledged write
 * completes before the dialog closes.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeFormDraft
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.nativeFormDraftPatch
import ch.forwardslash.android.data.nativeFormEditChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A patched value wins; title comes from the Form, everything else from its config. */
internal fun nativeFormEditDialogValue(patch: JSONObject, source: NativeFormSource, config: JSONObject, key: String): Any? =
    if (patch.has(key)) patch.get(key) else if (key == "title") source.detail.json.get("title") else config.opt(key)

/** Hands on the draft with the patch this edit gives, while the dialog is still current. */
internal fun nativeFormEditDialogChange(
    current: () -> Boolean,
    onChange: (NativeFormDraft, JSONObject) -> Unit,
    draft: NativeFormDraft,
    source: NativeFormSource,
    patch: JSONObject,
    key: String,
    value: Any,
) {
    if (current()) onChange(draft, nativeFormEditChange(source, patch, key, value))
}

/** The contact section's "Edit form" button and its dialog; onSaved follows a completed save. */
@Composable
internal fun NativeFormEditEntry(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    formId: String,
    enabled: Boolean,
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
) {
    val open = remember(presentation, formId) { mutableStateOf(false) }
    TextButton(onClick = { open.value = true }, enabled = enabled) { Text("Edit form") }
    if (open.value) NativeFormEditDialog(api, presentation, formId, onSessionExpired, { open.value = false }) {
        open.value = false
        onSaved()
    }
}

@Composable
internal fun NativeFormEditDialog(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    formId: String,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val forms = api.nativeFormWorkspace
    val scope = rememberCoroutineScope()
    val read = remember(presentation, formId) { mutableStateOf<NativeFormRead?>(null) }
    val draft = remember(presentation, formId) { mutableStateOf<NativeFormDraft?>(null) }
    val busy = remember(presentation, formId) { mutableStateOf(true) }
    val error = remember(presentation, formId) { mutableStateOf<String?>(null) }
    LaunchedEffect(presentation, formId) {
        val guard = api.captureNativePageWriteGuard(presentation)
        val loaded = withContext(Dispatchers.IO) { forms.load(presentation, formId, guard) }
        if (api.nativePageWrites.failure(presentation) == 401) onSessionExpired()
        read.value = loaded
        // A parked draft is resumed; otherwise the first (empty) one is parked now.
        draft.value = loaded?.source?.let { forms.drafts.parked(it) ?: forms.drafts.edit(it, null, JSONObject()) }
        if (loaded?.source == null) error.value = "The form could not be read. Refresh the page and try again."
        busy.value = false
    }
    val source = read.value?.source
    val current = draft.value
    fun save() {
        if (source == null || current == null || busy.value) return
        val command = forms.stage(presentation, source, "save", nativeFormDraftPatch(source, current), draft = current)
            ?: return run { error.value = "Change a setting first, or refresh: the form changed after it was read." }
        busy.value = true
        scope.launch {
            val guard = api.captureNativePageWriteGuard(presentation)
            val response = withContext(Dispatchers.IO) {
                forms.execute(presentation, command, current = guard).also { forms.load(presentation, formId, guard) }
            }
            busy.value = false
            if (response.status == 401) onSessionExpired()
            if (response.isSuccess) onSaved() else error.value = response.message ?: "The form was not saved."
        }
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = { TextButton(onClick = ::save, enabled = !busy.value && current != null) { Text("Save form") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Close") } },
        title = { Text("Edit form") },
        text = {
            if (source != null && current != null) {
                NativeFormEditDialogContent(current, source, current.patch, source.detail.config, { !busy.value }) { from, patch ->
                    forms.drafts.edit(source, from, patch)?.let { draft.value = it }
                }
            }
            error.value?.let { Text(it) } ?: run { if (source == null) Text("Reading the form…") }
        },
    )
}
