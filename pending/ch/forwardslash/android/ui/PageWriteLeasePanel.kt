/*
 * The first commit's PageWriteLeasePanel body, kept unbuilt: it is written against a write model the
 * app does not have (api.workspaceState(), nativePageWrites.verifiedAssociation, ReconciledResponse,
 * ApiRequestUncertainException, summary.keyAvailable/creation/marker, read.preamble/metadata). The
 * built panel (src PageWriteLeasePanel.kt) joins PageWriteLeasePanelContent, PageWriteLeaseRecoverAction,
 * PageWriteLeaseReleaseButton, LoadPageWriteWorkspace and RecoverPageWriteWorkspace instead.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the lease card and the local-release dialog for presentation. onCompleted receives a
 * completion value, or null when the write ended as "released" or the page is a form.
 */
@Composable
fun PageWriteLeasePanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    onCompleted: (String?) -> Unit,
) {
    // This summary is read on every recomposition, unlike the remembered one below, so the
    // form-family redirect never waits for a revision change.
    val family = api.nativePageWrites.summary(presentation)?.family
    if (family?.startsWith("form-") == true) {
        NativeFormLeasePanel(api, presentation) { onCompleted(null) }
        return
    }

    val revision = rememberPageWriteRevision(api)
    val scope = rememberCoroutineScope()
    // Holds the id of the running load or recover, or null when none runs. pending is derived from
    // it, blocks starting another operation and disables the buttons. All per-panel state is keyed
    // on api and presentation, so a new presentation starts empty.
    val operation = remember(api, presentation) { mutableStateOf<String?>(null) }
    val pending = operation.value != null
    val error = remember(api, presentation) { mutableStateOf<String?>(null) }
    // The read currently shown for review. releasing holds the read awaiting confirmation in the
    // dialog, and releaseInstance tags that particular dialog opening.
    val reviewed = remember(api, presentation) {
        mutableStateOf<NativePageWorkspaceRead?>(null)
    }
    val releasing = remember(api, presentation) {
        mutableStateOf<NativePageWorkspaceRead?>(null)
    }
    val releaseInstance = remember(api, presentation) { mutableStateOf<String?>(null) }
    // Recomputed only when the revision or presentation changes, not on every recomposition.
    val summary = remember(revision, presentation) { api.nativePageWrites.summary(presentation) }
    // render is fetched on every recomposition. It is the currentness token checked before
    // starting an operation and before confirming a release, and its interactive flag gates every
    // button.
    val render = api.nativePageWrites.render(presentation)

    // When a write change leaves the presentation no longer current, the active operation id is
    // dropped. The running coroutine's guard then fails, its late result is discarded, and the
    // shown review, dialog and error disappear.
    LaunchedEffect(revision, presentation) {
        if (!api.nativePageWrites.current(presentation)) {
            operation.value = null
            reviewed.value = null
            releasing.value = null
            error.value = null
        }
    }
    // With review false, load reads the write's original source. With review true, it reads that
    // source after restore and keeps the result for display. A null read reports an unverifiable
    // source. A read carrying completed finishes the panel. A non-review read without completed
    // reports the source as still unavailable or different.
    fun load(review: Boolean) {
        if (!pending && api.nativePageWrites.current(render)) {
            // A random id per run lets the guard and the finally block recognise this run.
            // Starting a newer run replaces operation.value, which makes this run's guard false.
            val current = UUID.randomUUID().toString()
            operation.value = current
            // Valid only while the presentation stays current and this operation is still the active one.
            val currentScope = api.captureNativePageSessionGuard {
                api.nativePageWrites.current(presentation) && operation.value == current
            }
            // Earlier results are cleared before launching, so nothing from a previous run stays
            // visible beside the new one.
            error.value = null
            reviewed.value = null
            releasing.value = null
            scope.launch {
                try {
                    // Every RuntimeException, a missing association and a failed guard all become
                    // a null read, which is shown as the verification error. Cancellation is
                    // rethrown so that leaving the composition cancels the coroutine rather than
                    // producing an error message.
                    val read = withContext(Dispatchers.IO) {
                        try {
                            val association = api.nativePageWrites.verifiedAssociation(
                                presentation,
                                "page",
                            ) ?: return@withContext null
                            val workspace = api.workspaceState()
                            // Checked after workspaceState because that call can take time, and a
                            // superseded run must not go on to read originals.
                            if (!currentScope()) return@withContext null
                            if (review) {
                                workspace.nativePageWriteOriginalAfterRestore(
                                    association.identity,
                                    association.ticket,
                                )
                            } else {
                                workspace.nativePageWriteOriginal(
                                    association.identity,
                                    association.ticket,
                                )
                            }
                        } catch (_: CancellationException) {
                            throw CancellationException()
                        } catch (@Suppress(
                            "UNUSED_VARIABLE",
                        ) cause: RuntimeException) {
                            null
                        }
                    }
                    // Checked again back on the composition's dispatcher, so a result that arrives
                    // after a reset or a newer run changes nothing.
                    if (currentScope()) {
                        val completed = read?.completed
                        when {
                            read == null -> error.value =
                                "The original source could not be verified. Keep the retained request."
                            // For example, completed "released" calls onCompleted(null), and any
                            // other completed string is passed through unchanged.
                            completed != null ->
                                onCompleted(if (completed == "released") null else completed)
                            review -> reviewed.value = read
                            else -> error.value =
                                "The acknowledged affected source remains unavailable or different. Review it before local release."
                        }
                    }
                } finally {
                    // Only clears the id if it is still this run's, so a newer run's id and its
                    // pending state are left intact.
                    if (operation.value == current) operation.value = null
                }
            }
        }
    }
    // Replays a held lease whose phase is "unknown" exactly, using its retained key, method, path
    // and body. No new request identity is created. It runs only with a lease key, no pending
    // operation and a current render. Every failure path raises ApiRequestUncertainException with
    // retainsPendingIdentity set, so the lease stays in place for another attempt.
    fun recover() {
        val lease = api.nativePageWrites.held(presentation)
        if (lease != null && !pending && api.nativePageWrites.current(render) &&
            summary?.phase == "unknown" && lease.key != null
        ) {
            val current = UUID.randomUUID().toString()
            operation.value = current
            // Valid only while the presentation stays current and this operation is still the active one.
            val currentScope = api.captureNativePageSessionGuard {
                api.nativePageWrites.current(presentation) && operation.value == current
            }
            error.value = null
            reviewed.value = null
            releasing.value = null
            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        try {
                            val association = api.nativePageWrites.verifiedAssociation(
                                presentation,
                                "backlink",
                            ) ?: throw ApiRequestUncertainException(
                                "Backlink recovery could not be verified locally.",
                                retainsPendingIdentity = true,
                            )
                            // Settlement is reconciled instead of the plain write only when the
                            // lease holds both workspaceUpdateKey and workspaceExpected.
                            val settleUpdate =
                                lease.workspaceUpdateKey != null && lease.workspaceExpected != null
                            val workspace = api.workspaceState()
                            if (!currentScope()) {
                                throw ApiRequestUncertainException(
                                    "Backlink recovery stopped at the workspace session boundary.",
                                    retainsPendingIdentity = true,
                                )
                            }
                            val result = if (settleUpdate) {
                                workspace.reconcilePageWriteSettlement(
                                    api.nativePageWrites,
                                    association.identity,
                                    lease.key,
                                    lease.workspaceUpdateKey,
                                    lease.workspaceExpected,
                                    lease.method,
                                    lease.path,
                                    lease.body,
                                )
                                // The settlement path always maps to ABSENT, which becomes the
                                // synthetic 404 response below.
                                ReconciledResponse(ResponseRecovery.ABSENT)
                            } else {
                                workspace.reconcilePageWrite(
                                    api.nativePageWrites,
                                    association.identity,
                                    lease.key,
                                    lease.method,
                                    lease.path,
                                    lease.body,
                                )
                            }
                            if (!currentScope()) {
                                throw ApiRequestUncertainException(
                                    "Backlink recovery stopped at the workspace session boundary.",
                                    retainsPendingIdentity = true,
                                )
                            }
                            // ADOPTED returns the recovered response, or fails as uncertain if
                            // there is none. ABSENT yields a successful response with status 404.
                            // DIVERGED and UNVERIFIED both fail as uncertain, because no exact
                            // response can be vouched for.
                            when (result.recovery) {
                                ResponseRecovery.ADOPTED ->
                                    result.response ?: throw ApiRequestUncertainException(
                                        "Backlink recovery returned no response.",
                                        retainsPendingIdentity = true,
                                    )
                                ResponseRecovery.ABSENT ->
                                    ApiResponse(success = true, statusCode = 404)
                                ResponseRecovery.DIVERGED, ResponseRecovery.UNVERIFIED ->
                                    throw ApiRequestUncertainException(
                                        "Backlink recovery found no safe exact response.",
                                        retainsPendingIdentity = true,
                                    )
                            }
                        } catch (_: CancellationException) {
                            throw CancellationException()
                        } catch (@Suppress(
                            "UNUSED_VARIABLE",
                        ) cause: RuntimeException) {
                            // Runtime failures from the blocking work are reported as uncertain,
                            // and the pending identity is kept.
                            throw ApiRequestUncertainException(
                                "Backlink recovery could not be verified locally.",
                                retainsPendingIdentity = true,
                            )
                        }
                    }
                    if (currentScope()) {
                        // A missing summary after recovery means the lease is finished, so the
                        // receipt built from the response completes the panel. An "acknowledged"
                        // phase leads to an original-source check like load(false). Any other
                        // phase keeps the request and shows an error.
                        if (api.nativePageWrites.summary(presentation) == null) {
                            onCompleted(lease.receipt(response))
                        } else if (api.nativePageWrites.summary(presentation)?.phase == "acknowledged") {
                            // This follow-up read swallows runtime failures as null. When it
                            // yields nothing or no completed value, the panel simply keeps showing
                            // the acknowledged state.
                            val actual = withContext(Dispatchers.IO) {
                                try {
                                    val association = api.nativePageWrites.verifiedAssociation(
                                        presentation,
                                        "backlink",
                                    ) ?: return@withContext null
                                    val workspace = api.workspaceState()
                                    if (!currentScope()) return@withContext null
                                    workspace.nativePageWriteOriginal(
                                        association.identity,
                                        association.ticket,
                                    )
                                } catch (_: CancellationException) {
                                    throw CancellationException()
                                } catch (_: RuntimeException) {
                                    null
                                }
                            }
                            if (currentScope() && actual?.completed != null) {
                                onCompleted(actual.completed.takeUnless { it == "released" })
                            }
                        } else {
                            error.value =
                                "The original request remains unconfirmed. Its exact body and key are retained; no new request identity was created."
                        }
                    }
                } catch (cause: ApiRequestUncertainException) {
                    if (currentScope()) {
                        error.value = cause.message
                    }
                } finally {
                    if (operation.value == current) operation.value = null
                }
            }
        }
    }
    // The card appears only while the store has a summary for this presentation.
    if (summary != null) {
        FsCard {
            // The phase strings drive the text: "unknown" means unconfirmed, "acknowledged" means
            // settlement remains, and anything else means still waiting for the service.
            val acknowledged = summary.phase == "acknowledged"
            Text(
                if (summary.phase == "unknown") {
                    "A backlink-maintenance request is unconfirmed. Recover it exactly before local release or any other affected-page visit."
                } else if (acknowledged) {
                    "Backlink maintenance has been acknowledged. Finish local settlement before navigating from this affected page."
                } else {
                    "A backlink-maintenance request is waiting for the service to acknowledge it."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                if (summary.keyAvailable) {
                    "The exact recovery keys remain on this device."
                } else {
                    "This earlier backlink-maintenance request lost its recovery keys. Keep this page and every affected page unchanged until safe recovery is verified."
                },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
            Text(summary.creation, style = MaterialTheme.typography.bodySmall)
            Text(
                summary.marker,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
            Text(
                summary.relation,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
            Text(
                summary.recovery,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
            Text(summary.presentation, style = MaterialTheme.typography.bodySmall)
            // Acknowledged writes can always be checked, but review and local release are offered
            // only while the recovery keys remain on the device.
            if (acknowledged) {
                TextButton(
                    onClick = { load(false) },
                    enabled = render?.interactive == true && !pending,
                ) {
                    Text("Check original source")
                }
                if (summary.keyAvailable) {
                    TextButton(
                        onClick = { load(true) },
                        enabled = render?.interactive == true && !pending,
                    ) {
                        Text("Review and release locally")
                    }
                }
            }
            if (summary.phase == "unknown") {
                // The enabled state mirrors part of recover's own preconditions. recover checks
                // again on click, including the phase and render currentness.
                TextButton(
                    onClick = ::recover,
                    enabled = api.nativePageWrites.held(presentation)?.key != null &&
                        render?.interactive == true && !pending,
                ) {
                    Text("Recover the unknown request exactly")
                }
            }
            error.value?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
                // Retry is offered only in the acknowledged phase, because only load produces the
                // errors that retry can address there.
                if (acknowledged) {
                    TextButton(
                        onClick = { load(false) },
                        enabled = render?.interactive == true && !pending,
                    ) {
                        Text("Retry verification")
                    }
                }
            }
            // A reviewed read is shown only while its ticket is still current and its evidence
            // equals the presentation's current evidence. A stale review is hidden, without being
            // cleared, once either changes.
            val read = reviewed.value?.takeIf {
                api.nativePageWrites.current(it.ticket) &&
                    api.nativePageWrites.evidence(presentation) == it.evidence
            }
            if (read != null) {
                Text(read.preamble, style = MaterialTheme.typography.bodySmall)
                read.metadata.forEach {
                    Text(it, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                }
                read.markers.forEach {
                    Text(
                        if (it.repeated) "${it.marker} occurs more than once." else it.marker,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                read.identities.forEach {
                    Text("Affected identity: $it", style = MaterialTheme.typography.bodySmall)
                }
                Text(read.body, style = MaterialTheme.typography.bodySmall)
                // Moves the read from the review area into the dialog and tags it with a fresh
                // instance id.
                TextButton(
                    onClick = {
                        reviewed.value = null
                        releasing.value = read
                        releaseInstance.value = UUID.randomUUID().toString()
                    },
                    enabled = render?.interactive == true && !pending &&
                        (read.conflictFree || read.destructiveDecision),
                ) {
                    Text("Release local reconciliation")
                }
            }
        }
    }

    // The dialog uses the same ticket and evidence filter as the review area, so it vanishes when
    // the store moves on.
    val read = releasing.value?.takeIf {
        api.nativePageWrites.current(it.ticket) &&
            api.nativePageWrites.evidence(presentation) == it.evidence
    }
    if (read != null) {
        val owner = releaseInstance.value
        // The dialog acts only while it still shows this exact read and release instance.
        fun releaseActive(): Boolean =
            releasing.value === read && releaseInstance.value == owner
        // A dismissal from a dialog that has since been replaced does nothing, which keeps it from
        // closing the newer dialog.
        val dismiss: () -> Unit = {
            if (releaseActive()) {
                releasing.value = null
            }
        }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(
                    onClick = {
                        if (releaseActive() && api.nativePageWrites.current(render)) {
                            api.nativePageWrites.release(read)
                            reviewed.value = null
                            releasing.value = null
                        }
                    },
                ) {
                    Text("Confirm local release")
                }
            },
            dismissButton = {
                TextButton(onClick = dismiss) { Text("Dismiss") }
            },
            title = { Text("Confirm local release") },
            text = {
                Text(
                    "Only preserved service facts and your exact retained request will be removed from this device. No page marker or other page content will be rewritten, and no affected page will be visited or saved.",
                )
            },
        )
    }
}
