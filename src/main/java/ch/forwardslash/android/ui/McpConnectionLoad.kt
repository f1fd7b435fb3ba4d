/*
 * Loads an MCP connection. It resolves the interactive member, verifies the key on the IO
 * dispatcher and, given an original command, fetches its contact snapshot to complete a pending
 * read or record evidence. Stamp and access are rechecked through isCurrent after every
 * suspension. The finally block always clears loading and may run a queued loadScreen.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpChannelCommand
import ch.forwardslash.android.data.NativeMcpReadNeed
import ch.forwardslash.android.data.NativeMcpReview
import ch.forwardslash.android.data.requireNativeMcpInteractiveActor
import ch.forwardslash.android.data.reloadNativeMeetingNotes

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMcpConnection(
    stamp: Long, access: Long, original: NativeMcpChannelCommand?,
    state: NativeMcpWorkflowState, expectedWorkspaceId: String,
    need: NativeMcpReadNeed?, held: NativeMcpChannelCommand?,
    onSessionExpired: () -> Unit, api: ForwardslashApi,
    queued: MutableState<Boolean>, scope: CoroutineScope,
    review: MutableState<NativeMcpReview?>,
    release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    editorInstance: MutableState<Long>, selectedTool: MutableState<McpTool?>,
    result: MutableState<String?>,
) {
    try {
        // The interactive member; null when it could not be resolved.
        val actor = member(
            onSessionExpired, state, expectedWorkspaceId, api, stamp, access,
            original?.identity?.actorId
        )
        // A null actor skips all verification and snapshot work, but the finally block still runs.
        if (actor != null) {
        val verification = withContext(Dispatchers.IO) { verifiedToken(api, expectedWorkspaceId, stamp, access, state) }
        // Returns without writing when isCurrent fails after the IO suspension, so stale results
        // are dropped.
        if (!isCurrent(state, stamp, access)) return
        state.verification = verification
        if (original != null) {
            requireNativeMcpInteractiveActor(verification.identity, expectedWorkspaceId, actor)
            val snapshot = withContext(Dispatchers.IO) { actualContact(api, verification, original, stamp, access, state) }
            if (!isCurrent(state, stamp, access)) return
            // With a read need, the snapshot completes it, or a notice is set if that fails;
            // without one, the snapshot becomes evidence only when held is non-null and still
            // equals state.pending.
            if (need != null) {
                if (!state.completeRead(need, snapshot))
                    state.notice = ("The original acknowledged contact is unavailable; its affected-read barrier remains held.")
            } else if (state.pending == held && held != null) state.evidence = snapshot
        }
        if (!isCurrent(state, stamp, access)) return
        state.fresh = true
        // A key owned by another user still leaves the connection fresh; only a notice is added.
        if (verification.identity.actorId != actor) {
            state.notice = ("This MCP key belongs to another user. Read-only tools are available; Contact changes require the same freshly verified interactive user.")
        }
        }
    } catch (error: Exception) {
        // Errors from a stale load are discarded.
        if (isCurrent(state, stamp, access)) state.failure(error)
    } finally {
        state.loading = false
        if (reloadNativeMeetingNotes(
                queued.value, state.busy, state.visible, state.generation,
                stamp, state.accessGeneration, access
            )
        ) {
            // Clearing queued first consumes the request before mcpConnectionScreenLoad starts another load.
            queued.value = false
            mcpConnectionScreenLoad(state, scope, queued, review, release, editorInstance, selectedTool, result, expectedWorkspaceId, onSessionExpired, api)
        }
    }
}
