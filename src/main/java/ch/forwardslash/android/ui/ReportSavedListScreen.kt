/*
 * Shows one saved list's matching records and drives the outgoing actions on it: CSV export, agent
 * enrollment previews, membership management, and the handling of held, unconfirmed requests.
 * Per-screen state lives in remembered MutableState holders. The composable passes these holders,
 * the shared listState and a coroutine scope into top-level helpers such as load, which write
 * their results back into the holders. Reads start on first composition, on every lifecycle
 * ON_START, and from Refresh and Load more. Plain buttons gate on canStart, and buttons that begin
 * new outgoing work also gate on ready. Two AlertDialogs handle confirming a review and releasing
 * a held request.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ListEnrollmentPreview
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedListAgent
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.canConfirmSavedListOutgoing
import ch.forwardslash.android.data.canReleaseSavedListOutgoing
import ch.forwardslash.android.data.canStartSavedListOutgoing
import ch.forwardslash.android.data.parseCrmReportResult
import ch.forwardslash.android.data.parseListEnrollmentPreview
import ch.forwardslash.android.data.parseSavedListAgents
import ch.forwardslash.android.data.parseSavedListOutgoingReceipt
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.reportRecordLabel
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.savedListEnrollCommand
import ch.forwardslash.android.data.savedListExportCommand
import ch.forwardslash.android.data.savedViewMemberId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * id is both the saved list shown and the key under which per-list export and enrollment results
 * are read from outgoing. onOpenList receives the id of another list whose held request or draft
 * has to be handled there. onOpenRecord's three strings are passed to SavedListRow unchanged.
 */
@Composable
internal fun ReportSavedListScreen(
    id: String,
    api: ForwardslashApi,
    workspaceId: String,
    listState: SavedViewDefinitionState,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    onOpenLists: () -> Unit,
    onOpenList: (String) -> Unit,
    onOpenReports: () -> Unit,
    onOpenRecord: (String, String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // outgoing belongs to the caller's listState rather than to this composition, so its pending
    // request, draft, busy flag and per-list results are not reset when id or api changes.
    val outgoing = listState.outgoing
    // Coroutines started in this scope are cancelled when the screen leaves composition; the scope
    // is handed to load and the action helpers.
    val controllerScope = rememberCoroutineScope()
    val currentView = LocalView.current
    // This can be null when the view has no lifecycle owner; the observer below is then never
    // registered, and nothing in this composable sets visible to true.
    val currentLifecycleOwner = currentView.findViewTreeLifecycleOwner()

    // Every holder here is keyed by id and api, so opening another list or switching api starts
    // from empty state: no page, no evidence, not visible and generation 0.
    val page = remember(id, api) { mutableStateOf<CrmReportResult?>(null) }
    val evidence = remember(id, api) { mutableStateOf<SavedListOutgoingEvidence?>(null) }
    // ready requires a non-null actorId, so every outgoing action stays disabled while it is null.
    val actorId = remember(id, api) { mutableStateOf<String?>(null) }
    val loading = remember(id, api) { mutableStateOf(false) }
    // ready also requires fresh to be true; export, review, agent and member buttons stay off
    // until a helper has set it.
    val fresh = remember(id, api) { mutableStateOf(false) }
    val visible = remember(id, api) { mutableStateOf(false) }
    // Bumped on ON_STOP and on dispose, and passed to load and the action helpers, so they receive
    // a counter whose value changes whenever the screen stops being visible.
    val generation = remember(id, api) { mutableStateOf(0L) }
    val error = remember(id, api) { mutableStateOf<String?>(null) }
    val message = remember(id, api) { mutableStateOf<String?>(null) }
    val agents = remember(id, api) { mutableStateOf<List<SavedListAgent>?>(null) }
    // A non-null review opens the confirmation dialog below; setting it back to null closes that
    // dialog.
    val confirmation = remember(id, api) { mutableStateOf<SavedListOutgoingReview?>(null) }
    // Passed to load, retryOutgoing, sendOutgoing and releaseOutgoing, but never read directly in
    // this composable.
    val reviewedHold = remember(id, api) { mutableStateOf<SavedListOutgoingReview?>(null) }
    // In this composable it is only ever set to false; the helpers that receive it are the only
    // code here able to open the release dialog.
    val releaseOpen = remember(id, api) { mutableStateOf(false) }
    val membersOpen = remember(id, api) { mutableStateOf(false) }
    // Key of the LaunchedEffect below. retryOutgoing, sendOutgoing and releaseOutgoing receive it,
    // and any change to its value reruns a first-page load.
    val reloadKey = remember(id, api) { mutableStateOf(0) }
    // False while this screen loads or while any outgoing work is busy; it disables navigation and
    // most buttons and shows the progress bar. For example, loading=false and busy=true give
    // canStart=false.
    val canStart = !loading.value && !outgoing.busy
    // Taken from the evidence rows, not from page, so the title and the export, agent and
    // membership options follow the last evidence read. It is null before that read, or when this
    // id is absent from it.
    val currentDefinition = evidence.value?.rows?.firstOrNull { it.id == id }
    // Outgoing list requests need a fresh, visible read by a known actor and no other list hold.
    val ready = canStart && visible.value && fresh.value && actorId.value != null && !listState.hasListHold

    // The owner is a key as well, so a new lifecycle owner or list first runs onDispose on the old
    // registration, then registers a fresh observer.
    DisposableEffect(currentLifecycleOwner, id, api) {
        // Visibility follows the lifecycle; returning to the foreground reads the list again.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START also arrives as soon as the observer is added to an owner that is
                // already started, so registration itself marks the screen visible and starts a
                // read.
                Lifecycle.Event.ON_START -> {
                    visible.value = true
                    load(
                        outgoing, listState, controllerScope, visible, loading, generation, id, fresh, actorId,
                        error, confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api,
                        agents, evidence, page,
                    )
                }
                // Stopping keeps the loaded page on screen but clears visible, which disables
                // ready and the visible-gated retry and read buttons, and it bumps generation.
                Lifecycle.Event.ON_STOP -> {
                    visible.value = false
                    generation.value += 1
                }
                else -> Unit
            }
        }
        currentLifecycleOwner?.lifecycle?.addObserver(observer)
        // Removing the observer stops later lifecycle events from setting visible on holders that
        // belong to a screen no longer shown.
        onDispose {
            currentLifecycleOwner?.lifecycle?.removeObserver(observer)
            visible.value = false
            generation.value += 1
        }
    }
    // Runs on first composition and again whenever reloadKey changes. It calls load without the
    // cursor and trailing flag that some other calls pass, independently of the lifecycle
    // observer.
    LaunchedEffect(id, api, reloadKey.value) {
        load(
            outgoing, listState, controllerScope, visible, loading, generation, id, fresh, actorId,
            error, confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api,
            agents, evidence, page,
        )
    }
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Back follows canStart, so this button cannot leave the screen while a load or
            // outgoing request is running.
            TextButton(onClick = onBack, enabled = canStart) { Text("Back") }
            TextButton(
                onClick = {
                    load(
                        outgoing, listState, controllerScope, visible, loading, generation, id, fresh, actorId,
                        error, confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api,
                        agents, evidence, page,
                    )
                },
                enabled = canStart,
            ) { Text("Refresh") }
        }
        Text(currentDefinition?.label ?: "Saved list", style = MaterialTheme.typography.headlineSmall)
        // The total comes from the last page result, so it appears once any page has loaded.
        page.value?.let { Text("${it.total} matching records") }
        if (!canStart) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error.value?.let { FsBanner(it, true) }
        message.value?.let { FsBanner(it) }
        // Holds owned by other list features appear here with a link to the screen that owns them.
        // Their buttons only need canStart, so they stay usable while ready is false.
        listState.pending?.let {
            FsBanner("An unconfirmed list definition request blocks other list changes.")
            TextButton(onClick = onOpenLists, enabled = canStart) { Text("Open lists") }
        }
        // A held membership request is reviewed in place through the members dialog, instead of by
        // navigating away.
        listState.members.pending?.let { pending ->
            FsBanner("An unconfirmed membership ${pending.action} request is held for ${pending.list.label}.")
            TextButton(onClick = { membersOpen.value = true }, enabled = canStart) { Text("Review membership") }
        }
        listState.reports.pending?.let {
            FsBanner("An original Reports export or filtered list request is held.")
            TextButton(onClick = onOpenReports, enabled = canStart) { Text("Open reports") }
        }
        listState.order.pending?.let {
            FsBanner("An original list-order request is held.")
            TextButton(onClick = onOpenLists, enabled = canStart) { Text("Open lists") }
        }
        listState.requiredRead?.let { read ->
            FsBanner("The original affected source must be read again before another list change. Reading another list cannot clear this requirement.")
            // Each kind of held command points to where its source can be read again; only the
            // Outgoing kind may be handled on this screen, and only when it belongs to this list.
            when (val held = read.command) {
                is SavedListHeldCommand.Definition ->
                    TextButton(onClick = onOpenLists, enabled = canStart) { Text("Read original list definition") }
                is SavedListHeldCommand.Members ->
                    TextButton(onClick = { membersOpen.value = true }, enabled = canStart) {
                        Text("Read original membership \u00b7 ${held.command.list.label}")
                    }
                is SavedListHeldCommand.Outgoing ->
                    TextButton(
                        onClick = {
                            if (held.command.list.id == id) {
                                load(
                                    outgoing, listState, controllerScope, visible, loading, generation, id, fresh,
                                    actorId, error, confirmation, reviewedHold, releaseOpen, onSessionExpired,
                                    workspaceId, api, agents, evidence, page, null, true,
                                )
                            } else {
                                onOpenList(held.command.list.id)
                            }
                        },
                        enabled = canStart,
                    ) {
                        Text("Read original list request \u00b7 ${held.command.list.label}")
                    }
                is SavedListHeldCommand.Reports ->
                    TextButton(onClick = onOpenReports, enabled = canStart) { Text("Read original Reports request") }
                is SavedListHeldCommand.Order ->
                    TextButton(onClick = onOpenLists, enabled = canStart) { Text("Read original list order") }
            }
        }
        // outgoing.pending is shared across lists, so a request held for another list shows here
        // only as a banner with a link to it.
        outgoing.pending?.let { command ->
            FsBanner("Unconfirmed list ${command.action} \u00b7 ${command.list.label}. Other list changes are blocked.")
            if (command.list.id != id) {
                TextButton(onClick = { onOpenList(command.list.id) }, enabled = canStart) { Text("Open list") }
            } else {
                Text(command.payload, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Original values, preview and key remain held across navigation. A refresh does not acknowledge the request.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Retry and the read below also need visible, so they stay disabled after ON_STOP
                // even when nothing is loading.
                TextButton(
                    onClick = {
                        retryOutgoing(
                            command, outgoing, workspaceId, id, listState, controllerScope, visible, loading,
                            actorId, confirmation, evidence, fresh, generation, error, reviewedHold, releaseOpen,
                            message, onSessionExpired, api, reloadKey,
                        )
                    },
                    enabled = canStart && visible.value,
                ) { Text("Retry original request") }
                // This is the same null-cursor, true-flag read as the required-read button,
                // letting the user check current state without sending the held request again.
                TextButton(
                    onClick = {
                        load(
                            outgoing, listState, controllerScope, visible, loading, generation, id, fresh, actorId,
                            error, confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api,
                            agents, evidence, page, null, true,
                        )
                    },
                    enabled = canStart && visible.value,
                ) { Text("Read current state") }
            }
        }
        // A retained review only counts while no request is pending.
        outgoing.draft?.takeIf { outgoing.pending == null }?.let { command ->
            Text("Retained ${command.action} review \u00b7 ${command.list.label}")
            // A draft retained for another list can only be reviewed on that list, so this screen
            // offers navigation instead.
            if (command.list.id != id) {
                TextButton(onClick = { onOpenList(command.list.id) }, enabled = canStart) { Text("Open list") }
            } else {
                // reviewDraft also receives ready, together with the same holders as load, so it
                // gets the gating value from this composition.
                TextButton(
                    onClick = {
                        outgoing.review(
                            ready, id, listState, visible, loading, actorId, evidence, fresh,
                            error, generation, confirmation, command,
                        )
                    },
                    enabled = ready,
                ) { Text("Review") }
            }
            // Discard is offered for a draft of any list, but only while ready. The click repeats
            // the ready test, then clears both the draft and any open confirmation, so the dialog
            // cannot stay open for a discarded draft.
            TextButton(
                onClick = {
                    if (ready) {
                        outgoing.draft = null
                        confirmation.value = null
                    }
                },
                enabled = ready,
            ) { Text("Discard review") }
        }
        // Export needs a loaded page, and it stays disabled while a draft is retained, since
        // outgoing keeps a single draft.
        if (page.value != null) {
            TextButton(
                onClick = {
                    outgoing.prepareExport(
                        ready, currentDefinition, loading, actorId, workspaceId, id, listState, visible,
                        evidence, fresh, error, generation, confirmation,
                    )
                },
                enabled = ready && outgoing.draft == null,
            ) { Text("Export CSV") }
        }
        // All three conditions must hold: canManage, a manual list, and a company or contact
        // entity. A manual list of any other entity shows no button.
        currentDefinition?.takeIf {
            it.canManage && it.manual && it.entity in setOf("company", "contact")
        }?.let {
            TextButton(onClick = { membersOpen.value = true }, enabled = ready) { Text("Manage members") }
        }
        // Export results are stored per list id, so an export started on another list does not
        // appear here. The panel's callback prepares a new export with the same gating as Export
        // CSV.
        outgoing.exports[id]?.let { result ->
            ReportExportPanel(
                result,
                "forwardslash-list.csv",
                api,
                onSessionExpired,
                ready && outgoing.draft == null,
                {
                    outgoing.prepareExport(
                        ready, currentDefinition, loading, actorId, workspaceId, id, listState, visible,
                        evidence, fresh, error, generation, confirmation,
                    )
                },
            )
        }
        // currentDefinition?.entity is null before evidence loads, and null is not in the set, so
        // agent controls stay hidden until both a definition and a page exist.
        if (currentDefinition?.entity in setOf("company", "contact") && page.value != null) {
            TextButton(
                onClick = {
                    outgoing.loadAgents(
                        ready, controllerScope, loading, generation, error, agents, onSessionExpired,
                        workspaceId, api, visible,
                    )
                },
                enabled = ready && outgoing.draft == null,
            ) { Text("Load agents") }
            agents.value?.let { list ->
                val accepting = list.filter { it.accepts(id) }
                if (accepting.isEmpty()) {
                    Text("No agent currently accepts this list. Smart-list triggered agents must be active and use this list.")
                } else {
                    // The chosen agent is passed to preview together with the confirmation holder
                    // and the same gating value as the menu.
                    SavedListAgentMenu(accepting, ready && outgoing.draft == null) { agent ->
                        outgoing.preview(
                            ready, id, currentDefinition, controllerScope, loading, actorId, generation,
                            error, onSessionExpired, api, visible, evidence, agents, workspaceId, confirmation, agent,
                        )
                    }
                }
            }
        }
        // Enrollment outcomes are kept per list id in outgoing and shown with the counts as
        // returned.
        outgoing.enrollments[id]?.enrollment?.let { enrollment ->
            Text("${enrollment.enrolled} contacts enrolled; delivery remains server controlled.")
            Text(
                "${enrollment.suppressed} suppressed \u00b7 ${enrollment.alreadyEnrolled} already enrolled \u00b7 " +
                    "${enrollment.noEmail} without email \u00b7 ${enrollment.noPhone} without phone \u00b7 " +
                    "${enrollment.consentOrDnc} blocked by consent or DNC",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // weight(1f) gives the record list the height left below the controls, so only the rows
        // scroll.
        LazyColumn(Modifier.weight(1f)) {
            val rows = page.value?.rows ?: emptyList()
            // Lazy keys must be unique within the list; a row without an id uses its whole string
            // form as its key.
            items(rows, key = { it["id"] ?: it.toString() }) { row ->
                SavedListRow(row, canStart, currentDefinition, onOpenRecord)
            }
            if (!loading.value) {
                val loadedRows = page.value?.rows
                // A null row list means nothing has loaded yet, and nothing is shown. The empty
                // message appears only for an empty loaded list, with no error and no load
                // running.
                if (loadedRows != null && loadedRows.isEmpty() && error.value == null) {
                    item { Text("No records match this list.") }
                }
            }
            // This appears only while the last result reports a next cursor, and it passes that
            // cursor to load.
            page.value?.nextCursor?.let { cursor ->
                item {
                    TextButton(
                        onClick = {
                            load(
                                outgoing, listState, controllerScope, visible, loading, generation, id, fresh,
                                actorId, error, confirmation, reviewedHold, releaseOpen, onSessionExpired,
                                workspaceId, api, agents, evidence, page, cursor,
                            )
                        },
                        enabled = canStart,
                    ) { Text("Load more") }
                }
            }
        }
    }
    // The dialog drives outgoing.busy through the setter, so canStart turns false here while it
    // works. Its reload callback reads the list again with load's default arguments.
    if (membersOpen.value) {
        SavedListMembersDialog(
            id,
            workspaceId,
            api,
            listState,
            onSessionExpired,
            { outgoing.busy = it },
            {
                load(
                    outgoing, listState, controllerScope, visible, loading, generation, id, fresh, actorId,
                    error, confirmation, reviewedHold, releaseOpen, onSessionExpired, workspaceId, api,
                    agents, evidence, page,
                )
            },
            { membersOpen.value = false },
        )
    }
    // Dismissing by tapping outside is ignored and Cancel is disabled while canStart is false, so
    // the dialog stays open during a running request.
    confirmation.value?.let { review ->
        val command = review.command
        AlertDialog(
            onDismissRequest = { if (canStart) confirmation.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        sendOutgoing(
                            outgoing, visible, loading, workspaceId, id, listState, actorId, confirmation, evidence,
                            fresh, generation, error, reviewedHold, releaseOpen, message, controllerScope, api,
                            onSessionExpired, reloadKey, command, review,
                        )
                    },
                    enabled = canStart,
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { confirmation.value = null }, enabled = canStart) { Text("Cancel") }
            },
            title = { Text("Confirm list ${command.action}?") },
            text = {
                Column(
                    Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Shows the list revision captured in the command, not the current one, so the
                    // user confirms the values that will be checked.
                    Text("${command.list.label} \u00b7 captured revision ${command.list.version}")
                    command.agent?.let { agent ->
                        Text("Agent: ${agent.label} \u00b7 captured revision ${agent.version}")
                    }
                    command.preview?.let { preview ->
                        Text("${preview.sourceCount} records \u00b7 ${preview.recipientCount} recipients")
                        Text(
                            "${preview.eligible} eligible \u00b7 ${preview.suppressed} suppressed \u00b7 " +
                                "${preview.alreadyEnrolled} already enrolled \u00b7 ${preview.noEmail} without email \u00b7 " +
                                "${preview.noPhone} without phone \u00b7 ${preview.consentOrDnc} blocked by consent or DNC",
                        )
                    }
                    Text(command.payload, style = MaterialTheme.typography.bodySmall)
                    // Only the enroll action gets the enrollment wording; any other action gets
                    // the CSV wording.
                    Text(
                        if (command.action == "enroll") {
                            "Membership, list, agent and the exact preview will be checked again before sending. The server may simulate enrollment; this does not confirm delivery."
                        } else {
                            "Current membership and list will be checked again. CSV has no client revision precondition; the server captures the export snapshot when processing the request."
                        },
                    )
                }
            },
        )
    }
    // Both the flag and a pending request on this list are required. If the pending request
    // belongs elsewhere or is cleared, the dialog hides while releaseOpen stays set.
    if (releaseOpen.value && outgoing.pending?.list?.id == id) {
        AlertDialog(
            onDismissRequest = { if (canStart) releaseOpen.value = false },
            confirmButton = {
                SavedListReleaseHoldButton(
                    outgoing, reviewedHold, evidence, fresh, actorId, canStart, visible, generation,
                    listState, releaseOpen, message, reloadKey,
                ).Content()
            },
            dismissButton = {
                TextButton(onClick = { releaseOpen.value = false }, enabled = canStart) { Text("Keep held") }
            },
            title = { Text("Release held request?") },
            text = {
                Column(
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Captured values from the pending command are listed beside the latest
                    // evidence, so the two can be compared before releasing.
                    outgoing.pending?.let { pending ->
                        Text(
                            "Captured ${pending.action} \u00b7 ${pending.list.label} \u00b7 ${pending.list.id} \u00b7 revision ${pending.list.version}",
                        )
                        Text(pending.payload, style = MaterialTheme.typography.bodySmall)
                        // Shows "count unavailable" when countUnavailable is set, otherwise the
                        // count; for example, revision 7 with 120 matching records.
                        Text(
                            currentDefinition?.let {
                                "Fresh definition: ${it.label} \u00b7 revision ${it.version} \u00b7 " +
                                    (if (it.countUnavailable) "count unavailable" else "${it.count} matching records")
                            } ?: "Fresh complete definitions: original list ID absent.",
                        )
                        pending.agent?.let { agent ->
                            val freshAgent = evidence.value?.agents?.firstOrNull { it.id == agent.id }
                            Text("Captured agent: ${agent.label} \u00b7 ${agent.id} \u00b7 revision ${agent.version}")
                            Text(
                                freshAgent?.let {
                                    "Fresh agent: ${it.label} \u00b7 revision ${it.version} \u00b7 status ${it.status} \u00b7 source ${it.triggerSourceId ?: "none"}"
                                } ?: "Fresh complete agent list: original ID absent.",
                            )
                            // The fallback runs when evidence or its preview is null and shows
                            // evidence's preview HTTP status in its place.
                            evidence.value?.preview?.let { preview ->
                                Text(
                                    "Fresh recipient preview: ${preview.recipientCount} recipients \u00b7 ${preview.eligible} eligible \u00b7 " +
                                        "${preview.alreadyEnrolled} already enrolled \u00b7 list revision ${preview.viewVersion}",
                                )
                            } ?: Text("Fresh scoped preview HTTP ${evidence.value?.previewStatus}; current preview unavailable.")
                        }
                    }
                    // Release is offered only after this warning. Releasing only clears local
                    // tracking, so the held request may still complete on the server.
                    Text(
                        "These are current-state reads, without a request-receipt lookup. Counts, membership or absence do not prove the original result. The original request may still finish. Release clears local tracking only; it sends no cancellation or reversal. A later new request may duplicate an export job. A second read is required before another change.",
                    )
                }
            },
        )
    }
}

/*
 * Reads and writes Compose `MutableState` holders for a saved-list report screen: nullable report,
 * evidence, text, agents and review values, several Boolean flags, a Long and an Int index. Each
 * helper works only on the holder passed in and keeps no state of its own. A read inside a
 * composable subscribes it to that holder, so a later write through the matching setter schedules
 * recomposition of those readers.
 */
// Helpers that read and write Compose state holders for the saved-list report screen.
private fun readReport(state: MutableState<CrmReportResult?>): CrmReportResult? {
    // Returns null whenever the holder has no report, so callers must handle that case.
    return state.value
}

internal fun readEvidence(state: MutableState<SavedListOutgoingEvidence?>): SavedListOutgoingEvidence? {
    return state.value
}

internal fun readText(state: MutableState<String?>): String? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigning `value` is a snapshot write; composables that read this holder are invalidated and
 * recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabel(state: MutableState<String?>): String? {
    return state.value
}

private fun readTitle(state: MutableState<String?>): String? {
    return state.value
}

/**
 * A null list and an empty list are different results; callers see whichever the holder stores.
 */
private fun readAgents(state: MutableState<List<SavedListAgent>?>): List<SavedListAgent>? {
    return state.value
}

internal fun readReview(state: MutableState<SavedListOutgoingReview?>): SavedListOutgoingReview? {
    return state.value
}

private fun readFlagFourth(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlagFourth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagFifth(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagFifth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLong(state: MutableState<Long>): Long {
    return state.value
}

private fun writeLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readIndex(state: MutableState<Int>): Int {
    return state.value
}

/**
 * Stores the index unchecked, so any caller using it to index a list must keep it within range.
 */
internal fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readFlagSecond(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlagSecond(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagThird(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagThird(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Has the same body as `readReview`; both return the holder's current value, possibly null.
 */
internal fun readReviewSecond(state: MutableState<SavedListOutgoingReview?>): SavedListOutgoingReview? {
    return state.value
}

/*
 * Private extensions on SavedListOutgoingState drive a saved list's outgoing actions: they load
 * agent choices, fetch an enrollment preview, build export or enrollment commands and stage a
 * command for confirmation. They share Compose MutableState holders supplied by the caller,
 * together with the receiver's busy flag and draft. Network calls run on Dispatchers.IO inside the
 * given scope. outgoingActionInFlight allows only one action at a time. A result is kept only
 * while the installation is visible and the generation counter still equals the value captured at
 * launch, and a staged command carries that generation in its SavedListOutgoingReview.
 */
/**
 * Stages a command as draft and pending confirmation only if every check passes. Otherwise it sets
 * the same refresh message and leaves draft and confirmation unchanged.
 */
private fun SavedListOutgoingState.review(
    enabled: Boolean,
    currentListId: String?,
    viewState: SavedViewDefinitionState,
    installationGenerationVisible: MutableState<Boolean>,
    outgoingActionInFlight: MutableState<Boolean>,
    currentWorkspaceActorId: MutableState<String?>,
    outgoingEvidence: MutableState<SavedListOutgoingEvidence?>,
    outgoingEvidenceStale: MutableState<Boolean>,
    error: MutableState<String?>,
    generation: MutableState<Long>,
    confirmation: MutableState<SavedListOutgoingReview?>,
    command: SavedListOutgoingCommand,
) {
    // A single failing check rejects the command; for example, a command built for list "a" while
    // currentListId is "b", or one whose actorId no longer matches the workspace actor.
    if (installationGenerationVisible.value.not() ||
        outgoingActionInFlight.value ||
        busy ||
        enabled.not() ||
        command.list.id != currentListId ||
        currentWorkspaceActorId.value != command.actorId ||
        canStartSavedListOutgoing(
            command,
            outgoingEvidence.value,
            outgoingEvidenceStale.value,
            viewState.hasListHold,
        ).not()
    ) {
        error.value = "Refresh and review the current list and original preview before this request."
        return
    }
    // A non-null draft makes prepareExport, loadAgents and preview return early until draft is
    // cleared elsewhere.
    draft = command
    // Records the generation current at staging time, so the review can later be tied to this
    // generation.
    confirmation.value = SavedListOutgoingReview(command, generation.value)
    error.value = null
}

/**
 * Builds an export command and passes it through review. Guard failures and a null actor return
 * without setting any error.
 */
private fun SavedListOutgoingState.prepareExport(
    enabled: Boolean,
    definition: NativeSavedViewDefinition?,
    outgoingActionInFlight: MutableState<Boolean>,
    currentWorkspaceActorId: MutableState<String?>,
    activeWorkspaceId: String,
    currentListId: String?,
    viewState: SavedViewDefinitionState,
    installationGenerationVisible: MutableState<Boolean>,
    outgoingEvidence: MutableState<SavedListOutgoingEvidence?>,
    outgoingEvidenceStale: MutableState<Boolean>,
    error: MutableState<String?>,
    generation: MutableState<Long>,
    confirmation: MutableState<SavedListOutgoingReview?>,
) {
    if (outgoingActionInFlight.value ||
        busy ||
        enabled.not() ||
        draft != null ||
        definition == null
    ) {
        return
    }
    val actorId = currentWorkspaceActorId.value ?: return
    // A builder exception becomes the error text. If its message is null, error is set to null.
    runCatching {
        savedListExportCommand(activeWorkspaceId, actorId, definition)
    }
        .onSuccess {
            review(
                enabled,
                currentListId,
                viewState,
                installationGenerationVisible,
                outgoingActionInFlight,
                currentWorkspaceActorId,
                outgoingEvidence,
                outgoingEvidenceStale,
                error,
                generation,
                confirmation,
                it,
            )
        }
        .onFailure { error.value = it.message }
}

/**
 * Fetches the agent list for the active workspace. Results land in outgoingAgents only if the
 * screen is still visible and the generation is unchanged.
 */
private fun SavedListOutgoingState.loadAgents(
    enabled: Boolean,
    scope: CoroutineScope,
    outgoingActionInFlight: MutableState<Boolean>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    outgoingAgents: MutableState<List<SavedListAgent>?>,
    onSessionExpired: () -> Unit,
    activeWorkspaceId: String,
    api: ForwardslashApi,
    installationGenerationVisible: MutableState<Boolean>,
) {
    if (outgoingActionInFlight.value || busy || enabled.not() || draft != null) return
    // Captured before launch: a generation bump during the request makes the result be dropped.
    val actionGeneration = generation.value
    outgoingActionInFlight.value = true
    error.value = null
    // Clearing first means that after a failed or dropped fetch, no earlier choices remain
    // offered.
    outgoingAgents.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { reportSavedListResponse(api) }
            // A 401 calls onSessionExpired, but parsing still proceeds if the generation check
            // passes.
            if (result.status == 401) onSessionExpired()
            // Results of an outdated or hidden screen are dropped.
            if (installationGenerationVisible.value && generation.value == actionGeneration) {
                outgoingAgents.value = parseSavedListAgents(result, activeWorkspaceId)
                if (outgoingAgents.value == null) {
                    // parseSavedListAgents returning null means no usable choices, so an error is
                    // shown, using the server message when one exists.
                    error.value = result.message ?: "Current agent choices could not be verified."
                }
            }
        } finally {
            // Runs on success, exception or cancellation, so the in-flight flag never stays set.
            outgoingActionInFlight.value = false
        }
    }
}

/**
 * Fetches and verifies an enrollment preview for one agent, then builds and stages an enrollment
 * command from it.
 */
private fun SavedListOutgoingState.preview(
    enabled: Boolean,
    currentListId: String,
    definition: NativeSavedViewDefinition?,
    scope: CoroutineScope,
    outgoingActionInFlight: MutableState<Boolean>,
    currentWorkspaceActorId: MutableState<String?>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    installationGenerationVisible: MutableState<Boolean>,
    outgoingEvidence: MutableState<SavedListOutgoingEvidence?>,
    outgoingAgents: MutableState<List<SavedListAgent>?>,
    activeWorkspaceId: String,
    confirmation: MutableState<SavedListOutgoingReview?>,
    agent: SavedListAgent,
) {
    if (outgoingActionInFlight.value ||
        busy ||
        enabled.not() ||
        draft != null ||
        agent.accepts(currentListId).not() ||
        definition == null
    ) {
        return
    }
    val actorId = currentWorkspaceActorId.value ?: return
    val actionGeneration = generation.value
    outgoingActionInFlight.value = true
    error.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                api.previewSavedListEnrollment(agent.id, currentListId)
            }
            if (result.status == 401) onSessionExpired()
            // Results of an outdated or hidden screen are dropped.
            if (installationGenerationVisible.value.not() ||
                generation.value != actionGeneration
            ) {
                return@launch
            }
            // Requires both a successful result and a body whose "ok" value equals Boolean true.
            // Any other value yields no preview.
            val verifiedPreview = if (result.isSuccess && result.body?.opt("ok") == true) {
                parseListEnrollmentPreview(result.body)
            } else {
                null
            }
            if (verifiedPreview == null) {
                error.value = result.message ?: "The enrollment preview could not be verified."
                return@launch
            }
            // Updates evidence only when evidence already exists; a null value stays null. The
            // agents stored are the list loaded at this moment.
            outgoingEvidence.value = outgoingEvidence.value?.copy(
                agents = outgoingAgents.value,
                preview = verifiedPreview,
                previewStatus = result.status,
            )
            val command = runCatching {
                savedListEnrollCommand(
                    activeWorkspaceId,
                    actorId,
                    definition,
                    agent,
                    verifiedPreview,
                )
            }.getOrElse {
                error.value = it.message
                return@launch
            }
            // Staged like review does it, with the generation read after the request finished.
            draft = command
            confirmation.value = SavedListOutgoingReview(command, generation.value)
        } finally {
            outgoingActionInFlight.value = false
        }
    }
}

/**
 * Reads the actor, the complete list definitions (and, while an enroll command for this list is
 * held, reviewed or retained, the current agents and its scoped preview), then the page after
 * cursor. With reviewHold, a held command of this list is checked for release instead of reading
 * rows. Results of a hidden screen or of an older generation are dropped.
 */
private fun load(
    outgoing: SavedListOutgoingState,
    listState: SavedViewDefinitionState,
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    generation: MutableState<Long>,
    id: String,
    fresh: MutableState<Boolean>,
    actorId: MutableState<String?>,
    error: MutableState<String?>,
    confirmation: MutableState<SavedListOutgoingReview?>,
    reviewedHold: MutableState<SavedListOutgoingReview?>,
    releaseOpen: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    agents: MutableState<List<SavedListAgent>?>,
    evidence: MutableState<SavedListOutgoingEvidence?>,
    page: MutableState<CrmReportResult?>,
    cursor: String? = null,
    reviewHold: Boolean = false,
) {
    if (!visible.value || loading.value || outgoing.busy) return
    val captured = generation.value
    val pending = outgoing.pending?.takeIf { it.list.id == id }
    val requiredRead = listState.requiredRead
    val command = pending
        ?: (requiredRead?.command as? SavedListHeldCommand.Outgoing)?.command?.takeIf { it.list.id == id }
        ?: outgoing.draft?.takeIf { it.list.id == id }
    loading.value = true
    fresh.value = false
    actorId.value = null
    error.value = null
    confirmation.value = null
    reviewedHold.value = null
    releaseOpen.value = false
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { reportSavedListProfile(api) }
            if (profile.status == 401) onSessionExpired()
            if (!visible.value || generation.value != captured) return@launch
            actorId.value = savedViewMemberId(profile, workspaceId)
            if (actorId.value == null) {
                error.value = profile.message ?: "Current workspace membership could not be confirmed. Previous records remain read-only."
                return@launch
            }
            val listResponse = withContext(Dispatchers.IO) { reportSavedListCollection(api) }
            if (listResponse.status == 401) onSessionExpired()
            if (!visible.value || generation.value != captured) return@launch
            val definitions = parseSavedViewDefinitions(listResponse, workspaceId)
            if (definitions == null) {
                error.value = listResponse.message ?: "The complete current list definitions could not be read."
                return@launch
            }
            var availableAgents: List<SavedListAgent>? = null
            var preview: ListEnrollmentPreview? = null
            var previewStatus: Int? = null
            val agent = command?.agent
            if (command?.action == "enroll" && agent != null) {
                val agentResponse = withContext(Dispatchers.IO) { reportSavedListResponse(api) }
                if (agentResponse.status == 401) onSessionExpired()
                if (!visible.value || generation.value != captured) return@launch
                availableAgents = parseSavedListAgents(agentResponse, workspaceId)
                if (availableAgents == null) {
                    error.value = agentResponse.message ?: "Current agent definitions could not be read."
                    return@launch
                }
                val previewResponse = withContext(Dispatchers.IO) { api.previewSavedListEnrollment(agent.id, command.list.id) }
                if (previewResponse.status == 401) onSessionExpired()
                if (!visible.value || generation.value != captured) return@launch
                previewStatus = previewResponse.status
                preview = if (previewResponse.isSuccess && previewResponse.body?.opt("ok") == true) {
                    parseListEnrollmentPreview(previewResponse.body)
                } else null
                agents.value = availableAgents
            }
            evidence.value = SavedListOutgoingEvidence(definitions, availableAgents, preview, previewStatus)
            // A held request of this list is only checked for release; its rows are not read.
            if (reviewHold && pending != null) {
                val review = SavedListOutgoingReview(pending, captured)
                if (canReleaseSavedListOutgoing(pending, review, evidence.value, true, actorId.value, false, visible.value, generation.value) &&
                    outgoing.pending == pending
                ) {
                    fresh.value = true
                    reviewedHold.value = review
                    releaseOpen.value = true
                } else {
                    error.value = "A separate current list/agent read and the original workspace member are required to review the local hold."
                }
                return@launch
            }
            if (definitions.none { it.id == id }) {
                val lookup = withContext(Dispatchers.IO) { reportSavedListAbsent(api, id) }
                if (lookup.status == 401) onSessionExpired()
                if (!visible.value || generation.value != captured) return@launch
                // Only a not-found lookup completes the required read of an absent list.
                if (lookup.status == 404) listState.completeOutgoingRead(requiredRead, actorId.value, id, evidence.value)
                page.value = null
                error.value = "This list is absent from the complete current list read. This does not acknowledge an earlier request."
                return@launch
            }
            val response = withContext(Dispatchers.IO) { api.getReportSavedListResults(id, cursor) }
            if (response.status == 401) onSessionExpired()
            if (!visible.value || generation.value != captured) return@launch
            val parsed = if (response.isSuccess) runCatching { parseCrmReportResult(response.body) }.getOrNull() else null
            if (parsed == null) {
                error.value = response.message ?: "The saved list results could not be verified."
                return@launch
            }
            // A further page is appended to the rows shown, without repeating a row.
            page.value = if (cursor == null) parsed else parsed.copy(
                rows = ((page.value?.rows ?: emptyList()) + parsed.rows).distinctBy { it["id"] ?: it.toString() },
                nextCursor = parsed.nextCursor?.takeIf { it != cursor },
            )
            fresh.value = true
            listState.completeOutgoingRead(requiredRead, actorId.value, id, evidence.value)
            if (cursor != null && parsed.nextCursor == cursor) error.value = "List pagination did not advance. Refresh the list."
        } finally {
            loading.value = false
        }
    }
}

/** Sends the held command of this list again, unchanged (same body and key). */
private fun retryOutgoing(
    command: SavedListOutgoingCommand,
    outgoing: SavedListOutgoingState,
    workspaceId: String,
    id: String,
    listState: SavedViewDefinitionState,
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    actorId: MutableState<String?>,
    confirmation: MutableState<SavedListOutgoingReview?>,
    evidence: MutableState<SavedListOutgoingEvidence?>,
    fresh: MutableState<Boolean>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    reviewedHold: MutableState<SavedListOutgoingReview?>,
    releaseOpen: MutableState<Boolean>,
    message: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    reloadKey: MutableState<Int>,
) = sendOutgoing(
    outgoing, visible, loading, workspaceId, id, listState, actorId, confirmation, evidence, fresh, generation, error,
    reviewedHold, releaseOpen, message, scope, api, onSessionExpired, reloadKey, command,
    SavedListOutgoingReview(command, generation.value),
)

/**
 * Sends a confirmed command once, or the held command of this list again. A new command must pass
 * the confirm check against the shown review and, after fresh reads of the actor, the list and (to
 * enroll) the agents and preview, the start check. The command is held from the send on; a receipt
 * releases it, a reply that leaves the result unknown keeps it for a retry.
 */
private fun sendOutgoing(
    outgoing: SavedListOutgoingState,
    visible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    workspaceId: String,
    id: String,
    listState: SavedViewDefinitionState,
    actorId: MutableState<String?>,
    confirmation: MutableState<SavedListOutgoingReview?>,
    evidence: MutableState<SavedListOutgoingEvidence?>,
    fresh: MutableState<Boolean>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    reviewedHold: MutableState<SavedListOutgoingReview?>,
    releaseOpen: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    reloadKey: MutableState<Int>,
    command: SavedListOutgoingCommand,
    review: SavedListOutgoingReview,
) {
    val pending = outgoing.pending
    if (!visible.value || loading.value || outgoing.busy || command.workspaceId != workspaceId || command.list.id != id ||
        (listState.hasListHold && pending == null) || pending != null && pending != command
    ) return
    if (pending == null && (actorId.value != command.actorId ||
            !canConfirmSavedListOutgoing(review, confirmation.value, evidence.value, fresh.value, listState.hasListHold, visible.value, generation.value))
    ) {
        confirmation.value = null
        error.value = "Refresh and review this list request again."
        return
    }
    val captured = generation.value
    outgoing.pending = command
    outgoing.busy = true
    fresh.value = false
    listState.fresh = false
    confirmation.value = null
    reviewedHold.value = null
    releaseOpen.value = false
    error.value = null
    message.value = null
    scope.launch {
        var dispatched = false
        var changed = false
        try {
            val profile = withContext(Dispatchers.IO) { reportSavedListProfile(api) }
            if (profile.status == 401) onSessionExpired()
            if (!visible.value || generation.value != captured) return@launch
            actorId.value = savedViewMemberId(profile, workspaceId)
            if (actorId.value != command.actorId || outgoing.pending != command) {
                error.value = profile.message ?: "The original workspace membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            // A held retry resends the captured command as it is.
            if (pending == null) {
                val response = withContext(Dispatchers.IO) { reportSavedListCollection(api) }
                if (response.status == 401) onSessionExpired()
                if (!visible.value || generation.value != captured) return@launch
                val collection = parseSavedViewDefinitions(response, workspaceId)
                if (collection == null) {
                    error.value = response.message ?: "The list could not be refreshed. This attempt was not sent."
                    return@launch
                }
                var agents: List<SavedListAgent>? = null
                var preview: ListEnrollmentPreview? = null
                var previewStatus: Int? = null
                val agent = command.agent
                if (command.action == "enroll" && agent != null) {
                    val agentsResponse = withContext(Dispatchers.IO) { reportSavedListResponse(api) }
                    if (agentsResponse.status == 401) onSessionExpired()
                    if (!visible.value || generation.value != captured) return@launch
                    agents = parseSavedListAgents(agentsResponse, workspaceId)
                    if (agents == null) {
                        error.value = agentsResponse.message ?: "Current agents could not be verified. This attempt was not sent."
                        return@launch
                    }
                    val previewResponse = withContext(Dispatchers.IO) { api.previewSavedListEnrollment(agent.id, command.list.id) }
                    if (previewResponse.status == 401) onSessionExpired()
                    if (!visible.value || generation.value != captured) return@launch
                    previewStatus = previewResponse.status
                    preview = if (previewResponse.isSuccess && previewResponse.body?.opt("ok") == true) {
                        parseListEnrollmentPreview(previewResponse.body)
                    } else null
                }
                evidence.value = SavedListOutgoingEvidence(collection, agents, preview, previewStatus)
                if (!canStartSavedListOutgoing(command, evidence.value, true, false)) {
                    error.value = "The list, agent or recipient preview changed. This attempt was not sent; review a fresh request."
                    return@launch
                }
            }
            dispatched = true
            val response = withContext(Dispatchers.IO) { api.executeSavedListOutgoing(command) }
            if (response.status == 401) onSessionExpired()
            if (!visible.value || generation.value != captured) return@launch
            val receipt = parseSavedListOutgoingReceipt(response, command)
            if (receipt != null) {
                outgoing.pending = null
                outgoing.draft = null
                changed = true
                receipt.export?.let { outgoing.exports = outgoing.exports + (id to it) }
                if (receipt.enrollment != null) outgoing.enrollments = outgoing.enrollments + (id to receipt)
                message.value = if (receipt.export != null) {
                    "The captured CSV export was acknowledged. Its contents reflect the server's export snapshot."
                } else "The captured enrollment request was acknowledged. Enrollment does not confirm delivery."
            } else {
                if (!retainTargetCommand(response.status, response.errorCode, false, pending != null)) {
                    outgoing.pending = null
                    outgoing.draft = null
                }
                error.value = response.message ?: if (outgoing.pending != null) {
                    "The result could not be confirmed. The original preview, body and key remain held."
                } else "The request was rejected. Refresh before another request."
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = if (dispatched) "The result is unknown. The captured request remains held."
            else "The current state could not be verified. This attempt was not sent."
        } finally {
            // A new request that never reached the send is let go again; a held retry keeps it.
            if (!dispatched && pending == null && outgoing.pending == command) {
                outgoing.pending = null
                outgoing.draft = null
            }
            outgoing.busy = false
            if (changed) reloadKey.value += 1
        }
    }
}

/** One record of the list; a tap passes the list's record type, the record id and its label. */
@Composable
private fun SavedListRow(
    row: Map<String, String>,
    enabled: Boolean,
    definition: NativeSavedViewDefinition?,
    onOpenRecord: (String, String, String) -> Unit,
) {
    val label = reportRecordLabel(row)
    val recordId = row["id"]
    FsRecordRow(
        label,
        onClick = if (enabled && recordId != null && definition != null) {
            { onOpenRecord(definition.entity, recordId, label) }
        } else null,
    )
}

@Composable
private fun SavedListAgentMenu(
    agents: List<SavedListAgent>,
    enabled: Boolean,
    onPick: (SavedListAgent) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        FsOutlinedButton(onClick = { expanded = true }, enabled = enabled) { Text("Enroll in agent") }
        // The menu is hidden while the button is disabled, even if expanded is still true.
        DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            agents.forEach { agent ->
                DropdownMenuItem(text = { Text(agent.label) }, onClick = { expanded = false; onPick(agent) })
            }
        }
    }
}
