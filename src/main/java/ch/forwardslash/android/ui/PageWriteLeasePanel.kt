/*
 * Shows the state of a pending backlink-maintenance page write held by api.nativePageWrites and
 * lets the user check the original source, review it and release it locally, or recover an
 * unconfirmed request exactly. rememberPageWriteRevision turns write-store notifications into a
 * counter. The panel keys its summary and its reset effect on that counter, and
 * PageWriteLeaseCleanup uses it to clear a caller's pending value. The load and recover functions
 * each claim one operation id, do blocking work on Dispatchers.IO, and apply results only while a
 * session guard confirms that the presentation is still current and the id is still the active
 * one. Families starting with "form-" are handed entirely to NativeFormLeasePanel.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead
import ch.forwardslash.android.data.NativePageWriteRender
import ch.forwardslash.android.data.NativePageWriteSummary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a counter that rises by one for each notification from api.nativePageWrites, so callers
 * can key remember and LaunchedEffect on it to recompute after any write change. Both the state
 * and the owner token are keyed on api, so a new api starts again at 0, and the DisposableEffect
 * unlistens the old owner before it listens with the new one. For example, three notifications
 * after the first composition return 3 and cause three recompositions.
 */
@Composable
internal fun rememberPageWriteRevision(api: ForwardslashApi): Long {
    val revision = remember(api) { mutableStateOf(0L) }
    // A fresh identity object serves as the listener key, so unlisten removes exactly this
    // composition's registration.
    val owner = remember(api) { Any() }

    DisposableEffect(api) {
        api.nativePageWrites.listen(owner) { revision.value += 1 }
        onDispose { api.nativePageWrites.unlisten(owner) }
    }

    return revision.value
}

/**
 * Calls clear once the store reports that pending is retired for family. The check runs again
 * whenever the write revision or pending changes, so a retirement made anywhere in the store is
 * noticed on the next notification. clear runs again on each later change for which retired still
 * returns true. What a null pending means is decided by retired.
 */
@Composable
internal fun PageWriteLeaseCleanup(
    api: ForwardslashApi,
    family: String,
    pending: String?,
    clear: () -> Unit,
) {
    val revision = rememberPageWriteRevision(api)

    LaunchedEffect(revision, pending) {
        if (api.nativePageWrites.retired(family, pending)) {
            clear()
        }
    }
}


/**
 * Renders the lease card and the local-release dialog for presentation (joined from
 * PageWriteLeasePanelContent, PageWriteLeaseRecoverAction and PageWriteLeaseReleaseButton).
 * onCompleted receives a completion value, or null when the write ended as "released" or the page
 * is a form.
 */
@Composable
fun PageWriteLeasePanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    onCompleted: (String?) -> Unit,
) {
    // This summary is read on every recomposition, so the form-family redirect never waits for a
    // revision change.
    val family = api.nativePageWrites.summary(presentation)?.family
    if (family?.startsWith("form-") == true) {
        NativeFormLeasePanel(api, presentation) { onCompleted(null) }
        return
    }
    val revision = rememberPageWriteRevision(api)
    val scope = rememberCoroutineScope()
    // Holds the id of the running load or recover, or null when none runs.
    val operation = remember(api, presentation) { mutableStateOf<String?>(null) }
    val error = remember(api, presentation) { mutableStateOf<String?>(null) }
    val reviewed = remember(api, presentation) { mutableStateOf<NativePageWorkspaceRead?>(null) }
    val releasing = remember(api, presentation) { mutableStateOf<NativePageWorkspaceRead?>(null) }
    val releaseInstance = remember(api, presentation) { mutableStateOf<String?>(null) }
    val summary = remember(revision, presentation) { api.nativePageWrites.summary(presentation) }
    val render = api.nativePageWrites.render(presentation)
    // When a write change leaves the presentation no longer current, the active operation id is
    // dropped, so the running coroutine's guard fails and its late result is discarded.
    LaunchedEffect(revision, presentation) {
        if (!api.nativePageWrites.current(presentation)) {
            operation.value = null
            reviewed.value = null
            releasing.value = null
            error.value = null
        }
    }
    // With review false, load reads the write's original source; with review true, it keeps the
    // read for display. A read carrying completed finishes the panel.
    fun load(review: Boolean) {
        if (operation.value != null || !api.nativePageWrites.current(render)) return
        val current = UUID.randomUUID().toString()
        operation.value = current
        val currentScope = api.captureNativePageSessionGuard {
            api.nativePageWrites.current(presentation) && operation.value == current
        }
        error.value = null
        reviewed.value = null
        releasing.value = null
        scope.launch {
            try {
                val read = withContext(Dispatchers.IO) { loadPageWriteWorkspace(api, presentation, summary, currentScope, review) }
                if (currentScope()) {
                    val completed = read?.completed
                    when {
                        read == null -> error.value = "The original source could not be verified. Keep the retained request."
                        completed != null -> onCompleted(if (completed == "released") null else completed)
                        review -> reviewed.value = read
                        else -> error.value = "The acknowledged affected source remains unavailable or different. Review it before local release."
                    }
                }
            } finally {
                if (operation.value == current) operation.value = null
            }
        }
    }
    summary?.let { held ->
        FsCard {
            PageWriteLeasePanelContent(
                held, api, presentation, operation.value != null, render, error, reviewed, releasing, releaseInstance,
                ::load, PageWriteLeaseRecoverAction(
                    api, presentation, operation.value != null, render, held, scope, operation, error, reviewed, releasing,
                    onCompleted,
                ),
            )
        }
    }
    // The dialog shows the read being released only while its ticket is still current.
    val read = releasing.value?.takeIf { api.nativePageWrites.current(it.ticket) && it.evidence != null }
    val instance = releaseInstance.value
    if (read != null && instance != null) {
        AlertDialog(
            onDismissRequest = { if (isLeaseActive(read, instance, releasing, releaseInstance)) releasing.value = null },
            confirmButton = { PageWriteLeaseReleaseButton(releasing, read, releaseInstance, instance, api, render, reviewed)() },
            dismissButton = { TextButton(onClick = { releasing.value = null }) { Text("Keep") } },
            title = { Text("Release the local review barrier?") },
            text = { Text("Only the retained request is removed from this device. The server request is not cancelled or repeated.") },
        )
    }
}

// The release dialog acts only while it still shows this exact read and release instance.
internal fun isLeaseActive(
    read: NativePageWorkspaceRead,
    instance: String,
    releasing: MutableState<NativePageWorkspaceRead?>,
    releaseInstance: MutableState<String?>,
): Boolean = releasing.value === read && releaseInstance.value == instance

// Replays a held lease whose phase is "unknown" exactly, with its retained key, then reads the
// original source again. A read that completes the lease finishes the panel.
internal fun recover(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    busy: Boolean,
    rendered: NativePageWriteRender?,
    summary: NativePageWriteSummary?,
    scope: CoroutineScope,
    operation: MutableState<String?>,
    error: MutableState<String?>,
    reviewed: MutableState<NativePageWorkspaceRead?>,
    releasing: MutableState<NativePageWorkspaceRead?>,
    onCompleted: (String) -> Unit,
) {
    val lease = api.nativePageWrites.held(presentation)
    if (lease == null || busy || rendered == null || !api.nativePageWrites.current(rendered) ||
        summary?.phase != "unknown" || lease.key == null
    ) return
    val current = UUID.randomUUID().toString()
    operation.value = current
    val currentScope = api.captureNativePageSessionGuard {
        api.nativePageWrites.current(presentation) && operation.value == current
    }
    error.value = null
    reviewed.value = null
    releasing.value = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { recoverPageWriteResponse(api, presentation, lease, currentScope) }
            if (!currentScope()) return@launch
            val read = withContext(Dispatchers.IO) { recoverPageWriteWorkspace(api, presentation, lease, currentScope) }
            if (!currentScope()) return@launch
            val completed = read?.completed
            if (completed != null) onCompleted(completed)
            else error.value = response.message
                ?: "The original request remains unconfirmed. Its exact body and key are retained; no new request identity was created."
        } finally {
            if (operation.value == current) operation.value = null
        }
    }
}
