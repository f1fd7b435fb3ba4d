/*
 * Renders the member-management body of a saved-list dialog and routes its buttons to load,
 * search, write and undo-review helpers. Everything on screen comes from two shared state objects:
 * SavedListMembersState for this list's query, results, selection, pending command and addition
 * receipt, and SavedViewDefinitionState for holds on other list operations. The helpers read and
 * change those same objects. The confirmation, releaseOpen and reload holders are passed through
 * unchanged so the helpers can open a review or trigger a reload. Most actions need idle to be
 * true, so a request in flight blocks starting another.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ListMemberAddition
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListMemberReview
import ch.forwardslash.android.data.savedListUndoCommand

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type, so an instance can be passed wherever composable content
 * is expected; all inputs are fixed when the instance is built.
 */
internal class SavedListMembersDialog7(
    private val idle: Boolean,
    private val state: SavedListMembersState,
    private val parent: SavedViewDefinitionState,
    private val targetId: String,
    private val onPending: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val canAdd: Boolean,
    private val confirmation: MutableState<SavedListMemberReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val onChanged: () -> Unit,
    private val reload: MutableState<Int>,
    private val current: NativeSavedViewDefinition?,
    private val enabled: Boolean,
) : @Composable () -> Unit {
    @Composable
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun invoke() {
        // Caps the body at 440dp and makes it scroll, so long notices or many sections scroll
        // instead of stretching the dialog.
        Column(
            Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The progress bar shows whenever idle is false, the same flag that disables most
            // buttons below.
            if (!idle) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Error and notice are independent, so both banners can show at once, with the error
            // first.
            state.error?.let { FsBanner(it, isError = true) }
            state.notice?.let { FsBanner(it) }
            // The load lambda is rebuilt only when one of the listed keys changes; confirmation
            // and releaseOpen are captured from the composition that built it.
            val load =
                remember(
                    state,
                    parent,
                    targetId,
                    onPending,
                    scope,
                    api,
                    onSessionExpired,
                    workspaceId,
                ) {
                    {
                        SavedListMembersDialogLoad(
                            state,
                            parent,
                            targetId,
                            onPending,
                            scope,
                            confirmation,
                            releaseOpen,
                            onSessionExpired,
                            workspaceId,
                            api,
                        )
                    }
                }
            TextButton(onClick = load, enabled = idle) {
                SavedListMembersDialogLambda3()
            }
            // These hold notices are only informational here: the only parent hold this body
            // checks to disable a button is parent.pending, on confirm.
            if (parent.pending != null) {
                Text(
                    "Another list definition request is held. Resolve it from Lists before another list change.",
                )
            }
            if (parent.outgoing.pending != null) {
                Text(
                    "Another list enrollment or export is held. Resolve it from its saved list before another list change.",
                )
            }
            if (parent.reports.pending != null) {
                Text(
                    "An original Reports export or filtered list request is held. Resolve it in Reports before another list change.",
                )
            }
            if (parent.order.pending != null) {
                Text(
                    "An original list-order request is held. Resolve it in Lists before another list change.",
                )
            }
            if (parent.requiredRead != null) {
                Text(
                    "A read of the original affected list is required before another list change. Other list reads cannot clear that requirement.",
                )
            }
            // Shown only while a command is held; the held command is what confirm resends through
            // writeCommand.
            state.pending?.let { membership ->
                Text("Unconfirmed ${membership.action} · ${membership.list.label}", style = MaterialTheme.typography.titleMedium)
                Text(membership.payload, style = MaterialTheme.typography.bodySmall)
                Text("Original values and key are held across navigation. Refreshing membership does not acknowledge the request.")
                // membership is a key, so a newly held command gets a fresh confirm lambda instead
                // of resending the previous one.
                val confirm =
                    remember(state, parent, onPending, scope, api, onSessionExpired, workspaceId, onChanged, membership) {
                        { writeCommand(state, parent, onPending, scope, confirmation, releaseOpen, onSessionExpired, workspaceId, onChanged, api, reload, membership) }
                    }
                // Confirm needs both idle and no held definition request on the parent.
                TextButton(onClick = confirm, enabled = idle && parent.pending == null) {
                    SavedListMembersDialogLambda4()
                }
                // Same call as load except for the trailing true argument.
                val reloadPending =
                    remember(
                        state,
                        parent,
                        targetId,
                        onPending,
                        scope,
                        api,
                        onSessionExpired,
                        workspaceId,
                    ) {
                        {
                            SavedListMembersDialogLoad(
                                state,
                                parent,
                                targetId,
                                onPending,
                                scope,
                                confirmation,
                                releaseOpen,
                                onSessionExpired,
                                workspaceId,
                                api,
                                true,
                            )
                        }
                    }
                TextButton(onClick = reloadPending, enabled = idle) {
                    SavedListMembersDialogLambda5()
                }
            }
            // The receipt count is shown even when there are no addition rows, but undo is offered
            // only if rows exist.
            state.addition?.let { addition ->
                Text("${addition.added} rows in the captured addition receipt.")
                if (addition.additions.isNotEmpty()) {
                    // Passes this@Column as the scope argument of reviewAddition.
                    val undo = remember(current, state, workspaceId, addition) { { reviewAddition(current, state, this@Column, workspaceId, addition, parent, confirmation) } }
                    // Undo needs three things: enabled, the receipt's actor matching the current
                    // actor, and an entity of company or contact. If both actor ids are null they
                    // still compare equal, but reviewAddition then returns early on the null
                    // actorId.
                    TextButton(onClick = undo, enabled = enabled && state.additionActorId == state.actorId && current?.entity in setOf("company", "contact")) {
                        SavedListMembersDialogLambda6()
                    }
                }
            }
            Text("These reads are current-state evidence. Add/Undo has no server version precondition; management and exact Undo row guards remain server controlled.", style = MaterialTheme.typography.bodySmall)
            // Edits are dropped while canAdd is false. Input is cut to 300 characters, so a
            // 350-character paste keeps only the first 300.
            val onQueryChange =
                remember(canAdd, state) {
                    {
                        value: String ->
                        if (canAdd) state.query = value.take(300)
                    }
                }
            OutlinedTextField(
                state.query,
                onQueryChange,
                label = { SavedListMembersQueryLabel(current) },
                enabled = canAdd,
                singleLine = true,
            )
            val search =
                remember(state, targetId, parent, onPending, scope, api, onSessionExpired) {
                    { SavedListMembersDialogSearch(state, parent, onPending, scope, targetId, onSessionExpired, api) }
                }
            // A query that is empty or only whitespace keeps search disabled.
            TextButton(onClick = search, enabled = canAdd && state.query.isNotBlank()) {
                SavedListMembersDialogLambda7()
            }
            Text("${state.selected.size} selected")
            // Results scroll inside a 170dp cap, nested in the outer scroll. Keying by id keeps
            // each row's state attached to the same result when the list changes, and LazyColumn
            // requires the ids to be unique.
            LazyColumn(Modifier.heightIn(max = 170.dp)) {
                items(state.results, key = { it.id }) { result ->
                    SavedListMembersResultItem(
                        state,
                        result,
                        canAdd,
                        parent,
                    )
                }
            }
            if (state.selected.isNotEmpty()) {
                // The selection summary is cut to 500 characters after joining, so the cut can
                // fall in the middle of a value.
                Text(state.selected.values.joinToString(", ").take(500), style = MaterialTheme.typography.bodySmall)
            }
            // Clear is offered only when no command is held, so a pending command cannot lose its
            // context this way.
            if (state.pending == null) {
                val clearSelection =
                    remember(idle, state) {
                        {
                            // idle is a remember key, so this check uses the current value. The
                            // clear resets selection, receipt, receipt actor and results, but
                            // leaves the query as typed.
                            if (idle) {
                                state.selected = emptyMap()
                                state.addition = null
                                state.additionActorId = null
                                state.results = emptyList()
                            }
                        }
                    }
                // Also disabled while the parent reports any list hold.
                TextButton(onClick = clearSelection, enabled = idle && !parent.hasListHold) {
                    SavedListMembersDialogLambda8()
                }
            }
        }
    }
}

/**
 * Forwards every argument unchanged, in the same order, to SavedListMembersDialogWrite, with the
 * held command last.
 */
@Suppress("LongParameterList")
private fun writeCommand(
    state: SavedListMembersState,
    parent: SavedViewDefinitionState,
    onPending: (Boolean) -> Unit,
    scope: CoroutineScope,
    confirmation: MutableState<SavedListMemberReview?>,
    releaseOpen: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    onChanged: () -> Unit,
    api: ForwardslashApi,
    reload: MutableState<Int>,
    command: SavedListMemberCommand,
) = SavedListMembersDialogWrite(state, parent, onPending, scope, confirmation, releaseOpen, onSessionExpired, workspaceId, onChanged, api, reload, command)

/**
 * Builds an undo command for the receipt's addition rows and hands it to
 * SavedListMembersDialogReview, which receives the confirmation holder. It returns without any
 * message when the definition or the current actorId is missing.
 */
@Suppress("LongParameterList")
private fun reviewAddition(
    definition: NativeSavedViewDefinition?,
    state: SavedListMembersState,
    scope: ColumnScope,
    workspaceId: String,
    addition: ListMemberAddition,
    parent: SavedViewDefinitionState,
    confirmation: MutableState<SavedListMemberReview?>,
) {
    if (definition == null) return
    val actorId = state.actorId ?: return
    // runCatching keeps a throwing savedListUndoCommand from escaping the click handler; the
    // failure is reported through state.error instead.
    val command = runCatching { savedListUndoCommand(workspaceId, actorId, definition, addition.additions) }
    if (command.isSuccess) SavedListMembersDialogReview(state, parent, confirmation, command.getOrThrow())
    // This runs only on failure; a failure whose message is null sets the error to null.
    command.exceptionOrNull()?.let { state.error = it.message }
}
