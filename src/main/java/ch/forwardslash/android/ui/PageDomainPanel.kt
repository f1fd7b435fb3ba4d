/*
 * Renders the custom-domain controls for one page and drives the load and write cycle behind them.
 * refresh fetches the page's domain snapshot and then the workspace registry of eligible
 * domains, marking each fresh only when it parses. Edits are enabled only for an owner with write
 * access while the snapshot is fresh and nothing is loading, busy or pending. The card
 * (PageDomainCustomDomainContent) captures a PageDomainCommand into a confirmation dialog, and
 * confirming runs write. write saves the command as JSON before sending it, so an unconfirmed write
 * survives recreation and can be retried with the same request and key.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDomain
import ch.forwardslash.android.data.NativePageDomainSnapshot
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageDomainChoice
import ch.forwardslash.android.data.PageDomainCommand
import ch.forwardslash.android.data.canStartPageDomainCommand
import ch.forwardslash.android.data.pageDomainReceiptConfirmed
import ch.forwardslash.android.data.parseNativePageDomainSnapshot
import ch.forwardslash.android.data.parsePageDomainChoices
import ch.forwardslash.android.data.parsePageDomainCommand
import ch.forwardslash.android.data.retainTargetCommand

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onBusyChanged(true) fires when a write starts, but onBusyChanged(false) fires only if the write
 * guard still holds when the write ends; onPageChanged runs only after a confirmed write, just
 * before the reload.
 */
@Composable
fun PageDomainPanel(
    api: ForwardslashApi,
    pageId: String,
    /**
     * Current page lifecycle, passed to the command start check.
     */
    pageStatus: String,
    /**
     * Current organization role. Local affordances are disabled for non-owners.
     */
    role: String,
    canWrite: Boolean,
    onSessionExpired: () -> Unit,
    onBusyChanged: (Boolean) -> Unit,
    onPageChanged: () -> Unit,
    presentation: NativePagePresentation,
) {
    // Loads and writes launch in this composition-bound scope, so they are cancelled when the
    // panel leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on both the api and pageId so a replaced api binding clears every
    // custom-domain reference immediately.
    val snapshot = remember(api, pageId) { mutableStateOf<NativePageDomainSnapshot?>(null) }
    val availableDomains = remember(api, pageId) { mutableStateOf<List<PageDomainChoice>?>(null) }
    // Snapshot and choice freshness are tracked apart: the snapshot can be fresh while the
    // registry failed, and attach choices appear only when choicesFresh is true.
    val snapshotFresh = remember(api, pageId) { mutableStateOf(false) }
    val choicesFresh = remember(api, pageId) { mutableStateOf(false) }
    val loading = remember(api, pageId) { mutableStateOf(false) }
    val busy = remember(api, pageId) { mutableStateOf(false) }
    val loadError = remember(api, pageId) { mutableStateOf<String?>(null) }
    val choicesError = remember(api, pageId) { mutableStateOf<String?>(null) }
    // These three are saveable and keyed only on pageId, so they survive configuration changes and
    // are not reset when the api changes, unlike the remembered state above.
    val confirmedNotice = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    // The hostname typed or picked for an attach.
    val selectedDomain = rememberSaveable(pageId) { mutableStateOf("") }
    // Holds the JSON of the in-flight or unconfirmed command; while it is non-null, new commands
    // are refused and only that same command may be retried.
    val durablePending = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    // The captured command awaiting confirmation; null hides the dialog.
    val pendingConfirmation =
        remember(api, pageId) { mutableStateOf<PageDomainCommand?>(null) }
    // Unkeyed, so it keeps its value when api or pageId change.
    val choiceMenu = remember { mutableStateOf(false) }

    // Receives the "domain" label, the current durable command JSON and a callback that clears it.
    PageWriteLeaseCleanup(
        api,
        "domain",
        durablePending.value,
        { durablePending.value = null },
    )

    val domain = snapshot.value?.domain
    // Re-parsed on every recomposition; a non-null result shows the Retry button.
    val pendingCommand = parsePageDomainCommand(durablePending.value)
    // Gates verify, remove, choice selection, attach and the dialog's Confirm; an owner with
    // canWrite and a fresh snapshot still gets false while a durable command is pending, leaving
    // only Retry.
    val mutationAvailable =
        canWrite &&
            role == "owner" &&
            snapshotFresh.value &&
            !loading.value &&
            !busy.value &&
            durablePending.value == null

    // The initial load reruns whenever api or pageId changes, matching the keys of the remembered
    // state.
    LaunchedEffect(api, pageId) {
        refresh(scope, loading, busy, snapshotFresh, choicesFresh, loadError, choicesError, onSessionExpired, pageId, api, snapshot, availableDomains)
    }

    FsCard {
        PageDomainCustomDomainContent(
            pageStatus, canWrite, mutationAvailable, role, loading, busy, snapshot, availableDomains, snapshotFresh, choicesFresh,
            loadError, confirmedNotice, choicesError, durablePending, pendingConfirmation, selectedDomain, choiceMenu, api, scope,
            presentation, onBusyChanged, onSessionExpired, onPageChanged, pageId, pendingCommand, domain,
        )
    }

    // The dialog cannot be dismissed while busy, and Confirm uses mutationAvailable, so it
    // disables if a load or write starts while the dialog is open.
    pendingConfirmation.value?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) pendingConfirmation.value = null },
            confirmButton = {
                FsButton("Confirm", {
                    write(
                        canWrite, role, pageStatus, onBusyChanged, api, presentation, scope, durablePending, loading, busy, snapshot,
                        availableDomains, snapshotFresh, choicesFresh, pendingConfirmation, loadError, confirmedNotice, onSessionExpired,
                        onPageChanged, choicesError, pageId, command,
                    )
                }, enabled = mutationAvailable)
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingConfirmation.value = null },
                    enabled = !busy.value,
                ) {
                    Text("Cancel")
                }
            },
            title = {
            },
            text = {
                Text(
                    when (command.action) {
                        "detach" ->
                            "Detach ${command.domain} from this draft page? Shared custom-domain addresses will stop resolving to this page. Registry ownership remains separate."
                        "verify" ->
                            "Ask the provider to verify ${command.domain}? DNS changes may take time. This does not publish the page."
                        else ->
                            "Attach ${command.domain} to this page and ask the provider to provision it? Verification is required before publication. This does not publish the page."
                    },
                )
            },
        )
    }
}

// Records the currently attached hostname and its updatedAt as the base state, plus a new
// random key; for example, attaching x while y is attached gives action "attach", domain x and
// y as the previous domain.
internal fun command(pageId: String, domain: NativePageDomain?, action: String, domainName: String): PageDomainCommand =
    PageDomainCommand(
        action,
        pageId,
        domainName,
        domain?.domain,
        domain?.updatedAt,
        UUID.randomUUID().toString(),
    )

/**
 * Reads the page's domain snapshot and then the workspace registry of eligible domains, marking
 * each fresh only when it parses (the panel's Refresh domain and its reload after a confirmed change).
 */
internal fun refresh(
    scope: CoroutineScope, loading: MutableState<Boolean>, busy: MutableState<Boolean>, snapshotFresh: MutableState<Boolean>,
    choicesFresh: MutableState<Boolean>, loadError: MutableState<String?>, choicesError: MutableState<String?>,
    onSessionExpired: () -> Unit, pageId: String, api: ForwardslashApi, snapshot: MutableState<NativePageDomainSnapshot?>,
    availableDomains: MutableState<List<PageDomainChoice>?>,
) {
    // Refuses overlapping loads and any reload while a write is running.
    if (loading.value || busy.value) return
    loading.value = true
    // Freshness is cleared before the request, so edit buttons disable at once and stay
    // disabled if parsing fails, leaving earlier details read-only.
    snapshotFresh.value = false
    choicesFresh.value = false
    loadError.value = null
    choicesError.value = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                api.getPageDomain(pageId)
            }
            // Session expiry is reported, but parsing still runs on the same response.
            if (response.status == 401) onSessionExpired()
            // The parser receives pageId; a null result means the response was not accepted as
            // this page's snapshot.
            val parsedSnapshot = parseNativePageDomainSnapshot(response, pageId)
            if (parsedSnapshot != null) {
                snapshot.value = parsedSnapshot
                snapshotFresh.value = true
            } else {
                // Stale custom hostnames can disappear or become
                // unauthorized; do not retain their routing details.
                if (response.status in setOf(403, 404)) snapshot.value = null
                loadError.value = response.message
                    ?: "The custom domain could not be refreshed. Previous details remain read-only."
            }

            // The registry is always fetched after the snapshot request, even when that
            // request failed.
            val registry = withContext(Dispatchers.IO) {
                api.getPageDomainChoices()
            }
            if (registry.status == 401) onSessionExpired()
            val parsedChoices = parsePageDomainChoices(registry)
            if (parsedChoices != null) {
                availableDomains.value = parsedChoices
                choicesFresh.value = true
            } else {
                // As with the snapshot, 403 or 404 drops the cached choices; other failures
                // keep the old list, but choicesFresh stays false so it is not shown.
                if (registry.status in setOf(403, 404)) availableDomains.value = null
                choicesError.value = registry.message
                    ?: "Verified workspace domain choices could not be refreshed."
            }
        } finally {
            // Runs on success, exception or cancellation, so loading never stays stuck.
            loading.value = false
        }
    }
}

/**
 * Sends one domain command: a new one only when canStartPageDomainCommand accepts it, a held one
 * only unchanged. The command is saved as JSON before sending.
 */
internal fun write(
    canWrite: Boolean, role: String, pageStatus: String, onBusyChanged: (Boolean) -> Unit, api: ForwardslashApi,
    presentation: NativePagePresentation, scope: CoroutineScope, durablePending: MutableState<String?>, loading: MutableState<Boolean>,
    busy: MutableState<Boolean>, snapshot: MutableState<NativePageDomainSnapshot?>, availableDomains: MutableState<List<PageDomainChoice>?>,
    snapshotFresh: MutableState<Boolean>, choicesFresh: MutableState<Boolean>, pendingConfirmation: MutableState<PageDomainCommand?>,
    loadError: MutableState<String?>, confirmedNotice: MutableState<String?>, onSessionExpired: () -> Unit, onPageChanged: () -> Unit,
    choicesError: MutableState<String?>, pageId: String, command: PageDomainCommand,
) {
    // Equality with the stored command is the retry test: Retry passes the command parsed from
    // the same JSON and passes the guard, while a fresh dialog command carries a new UUID,
    // differs, and is refused.
    val retainedPending = parsePageDomainCommand(durablePending.value)
    // A first command is revalidated immediately before recording its
    // intent. Exact retry is also allowed while that intent is outstanding
    // because it reuses the retained durable request and key.
    if (!canWrite || role != "owner" || loading.value || busy.value ||
        (durablePending.value != null && retainedPending != command)
    ) {
        return
    }
    // The full start check runs only on a first attempt; a retry skips it and reuses the
    // retained request.
    if (retainedPending == null &&
        !canStartPageDomainCommand(
            command,
            snapshot.value,
            availableDomains.value,
            snapshotFresh.value,
            choicesFresh.value,
            role,
            pageStatus,
            durablePending.value != null,
        )
    ) {
        pendingConfirmation.value = null
        loadError.value =
            "Refresh and review the current domain and eligible workspace choices before making this change."
        return
    }
    // The intent is stored before any network call, so it is still retained if the request
    // never completes.
    durablePending.value = command.toJson()
    pendingConfirmation.value = null
    busy.value = true
    // Committing closes the confirmation dialog and marks the snapshot stale.
    snapshotFresh.value = false
    loadError.value = null
    // Clears any earlier success notice so it cannot sit beside the new write's outcome.
    confirmedNotice.value = null
    onBusyChanged(true)
    // The write guard is captured now and checked again after the network
    // round-trip before mutating state or alerting.
    val activityBindingValid = api.captureNativePageWriteGuard(presentation)
    // activityBindingValid is a function, called again after the response and in finally.
    scope.launch {
        var shouldRefresh = false
        try {
            val response = withContext(Dispatchers.IO) {
                // The retained command is passed along, and it is null on a first attempt.
                api.executePageDomainCommand(command, presentation, activityBindingValid, retainedPending != null)
            }
            // When the guard no longer holds, no state is changed and no refresh runs.
            if (!activityBindingValid()) return@launch
            if (response.status == 401) onSessionExpired()
            // A confirmed receipt clears the durable record and picks a notice by action.
            if (pageDomainReceiptConfirmed(response, command)) {
                durablePending.value = null
                confirmedNotice.value = when (command.action) {
                    "verify" -> "Domain verification recorded."
                    "detach" -> "Domain detachment recorded."
                    else -> "Domain attachment recorded. Review its current verification and DNS instructions below."
                }
                shouldRefresh = true
            } else {
                // Decides from status, errorCode, the constant false and whether this was a
                // retry; when it returns true, the command stays stored for Retry.
                val retainPending = retainTargetCommand(
                    response.status,
                    response.errorCode,
                    false,
                    retainedPending != null,
                )
                if (!retainPending) durablePending.value = null
                loadError.value = response.message
                    ?: "This domain change is unconfirmed. Its captured request and retry key are retained."
            }
        } finally {
            // busy is cleared and reported only while the guard still holds.
            if (activityBindingValid()) {
                busy.value = false
                onBusyChanged(false)
            }
        }
        // The refresh runs after finally has cleared busy; calling refresh earlier would
        // return at once because of its busy check.
        if (shouldRefresh) {
            onPageChanged()
            refresh(scope, loading, busy, snapshotFresh, choicesFresh, loadError, choicesError, onSessionExpired, pageId, api, snapshot, availableDomains)
        }
    }
}
