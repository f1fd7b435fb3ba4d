/*
 * Holds the Compose-observable state for deleting an original attachment and the read that must
 * follow the deletion. Callers capture the presentation token, generation and access counters,
 * then pass them to current() before applying any async result. A deletion intent moves from draft
 * to pending to required read, and every step bumps epoch so reads and evidence captured earlier
 * stop matching. The interlock is acquired in stage() and released only by discard() or
 * completeRead(), and it is shared with the upload state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardAttachmentAuthority
import ch.forwardslash.android.data.NativeBoardAttachmentDelete
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentRead
import ch.forwardslash.android.data.NativeBoardAttachmentReadNeed
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.matchesNativeBoardConversation
import ch.forwardslash.android.data.nativeBoardAttachmentAuthority
import ch.forwardslash.android.data.satisfiesNativeBoardAttachmentRead
import java.util.UUID

internal class NativeBoardAttachmentsState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    /**
     * Identity token handed to the interlock; being private, only this instance can acquire or
     * release under it.
     */
    private val owner = Any()
    var presentation by mutableStateOf(""); private set
    var generation by mutableStateOf(0L); private set
    var access by mutableStateOf(0L); private set
    var visible by mutableStateOf(false); private set
    var authority by mutableStateOf<NativeBoardAttachmentAuthority?>(null); private set
    /**
     * Ticket counter: beginAuthority() hands out its value, and any later bump makes membership()
     * drop responses carrying an older ticket.
     */
    private var authorityObservation = 0L
    /**
     * Keyed by (boardId, seq), so each board can hold one snapshot per sequence number.
     */
    var snapshots by mutableStateOf<Map<Pair<String, Int>, NativeBoardAttachmentsSnapshot>>(emptyMap()); private set
    var selectedSeq by mutableStateOf<Int?>(null)
    var draft by mutableStateOf<NativeBoardAttachmentDelete?>(null); private set
    var pending by mutableStateOf<NativeBoardAttachmentDelete?>(null); private set
    var requiredRead by mutableStateOf<NativeBoardAttachmentReadNeed?>(null); private set
    var evidence by mutableStateOf<NativeBoardAttachmentEvidence?>(null); private set
    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var fresh by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null); private set
    // Bumped on every intent transition so stale reads and evidence are rejected.
    private var epoch = 0L
    val upload = NativeBoardAttachmentUploadState(interlock)

    /**
     * Precedence is pending, then the required read's command, then draft; at most one of these is
     * normally set.
     */
    val original: NativeBoardAttachmentDelete? get() = pending ?: requiredRead?.command ?: draft
    /**
     * Hides the intent unless the current authority's actor and workspace match the command's
     * source; null authority always hides it.
     */
    val visibleOriginal: NativeBoardAttachmentDelete? get() = original?.takeIf { authority?.actorId == it.source.source.actorId && authority?.workspaceId == it.source.source.workspaceId }
    val other get() = interlock.other(owner)
    /**
     * Also true while the interlock reports another owner, so stage() refuses in that case too.
     */
    val holdsIntent get() = original != null || other
    val writeAllowed get() = authority != null

    /**
     * Starts a new presentation and returns its token; bumping authorityObservation rejects any
     * membership ticket already in flight.
     */
    fun present(visible: Boolean): String { presentation = UUID.randomUUID().toString(); generation++; this.visible = visible; loading = false; busy = false; fresh = false; snapshots = emptyMap(); authority = null; evidence = null; notice = null; error = null; authorityObservation++; upload.invalidatePresentation(); return presentation }
    fun visibility(presenter: String, visible: Boolean) {
        if (presentation != presenter) return
        generation++
        this.visible = visible; fresh = false; loading = false; busy = false; evidence = null; notice = null; authorityObservation++; upload.invalidatePresentation()
    }
    fun detach(presenter: String) { if (presentation == presenter) { visibility(presenter, false); snapshots = emptyMap(); authority = null; error = null } }
    /**
     * A stale presenter or a running operation makes this a silent no-op; seq 0 or below throws
     * from require.
     */
    fun select(presenter: String, seq: Int) { if (presentation != presenter || busy || loading) return; require(seq > 0); selectedSeq = seq; generation++; fresh = false; evidence = null; upload.invalidatePresentation() }
    /**
     * An async result is applied only if no presentation change, visibility change, selection or
     * access reset happened since capture.
     */
    fun current(presenter: String, generation: Long, access: Long) = presentation == presenter && visible && this.generation == generation && this.access == access

    fun beginAuthority(): Long { authorityObservation++; return authorityObservation }
    fun membership(ticket: Long, response: ApiResponse, workspaceId: String, actorId: String? = null): NativeBoardAttachmentAuthority? {
        if (ticket != authorityObservation) return null
        val membership = nativeBoardAttachmentAuthority(response, workspaceId, actorId)
        // A null membership clears access only on 401, 403, 404 or a success response; other
        // failures such as 500 keep the existing authority.
        if (membership == null) { if (response.status in setOf(401, 403, 404) || response.isSuccess) clearAccess(); return null }
        // A different actor means the old snapshots and evidence belong to someone else, so access
        // is reset before the new authority is stored.
        if (authority != null && authority?.actorId != membership.actorId) clearAccess()
        authority = membership
        return membership
    }
    fun clearAccess() { access++; authorityObservation++; authority = null; snapshots = emptyMap(); evidence = null; fresh = false; notice = null; loading = false; busy = false; error = null; upload.invalidatePresentation() }
    fun source(response: ApiResponse, boardId: String) {
        if (response.status in setOf(401, 403)) { clearAccess(); return }
        // A 404 drops every snapshot of that board across all seqs; other statuses leave state
        // unchanged.
        if (response.status == 404) { snapshots = snapshots.filterKeys { it.first != boardId }; fresh = false }
    }
    /**
     * Silently ignored when authority is null or names another actor or workspace.
     */
    fun applySnapshot(snapshot: NativeBoardAttachmentsSnapshot) {
        if (authority?.actorId == snapshot.source.actorId && authority?.workspaceId == snapshot.source.workspaceId)
            snapshots = snapshots + ((snapshot.source.boardId to snapshot.source.seq) to snapshot)
    }

    /**
     * Example: with epoch 0, stage sets it to 1, dispatched to 2, and acknowledge to 3, stamping
     * the required read with 3.
     */
    fun stage(command: NativeBoardAttachmentDelete): Boolean {
        if (holdsIntent || !interlock.acquire(owner, "Original attachment deletion and affected read")) return false
        draft = command; epoch++; evidence = null; notice = null; return true
    }
    fun discard(command: NativeBoardAttachmentDelete): Boolean {
        if (draft != command || pending != null || requiredRead != null) return false
        draft = null; epoch++; evidence = null; interlock.release(owner); return true
    }
    /**
     * Also refuses while the interlock reports another owner.
     */
    fun dispatched(command: NativeBoardAttachmentDelete): Boolean {
        if (draft != command || pending != null || requiredRead != null || other) return false
        draft = null; pending = command; epoch++; evidence = null; return true
    }
    fun acknowledge(command: NativeBoardAttachmentDelete): Boolean {
        if (pending != command) return false
        pending = null; epoch++; requiredRead = NativeBoardAttachmentReadNeed(command, true, epoch); evidence = null
        notice = "Deletion acknowledged. Read the actual original task files before another Board change."; return true
    }
    /**
     * Captures the current epoch; any later transition makes completeRead and recordEvidence
     * reject this read.
     */
    fun beginRead() = NativeBoardAttachmentRead(epoch, requiredRead)
    fun beginOperation(read: Boolean) { if (read) loading = true else busy = true; fresh = false; error = null; notice = null; evidence = null }
    /**
     * If the context went stale, the reset that caused it already cleared loading and busy.
     */
    fun finishOperation(presenter: String, generation: Long, access: Long, read: Boolean) { if (!current(presenter, generation, access)) return; if (read) loading = false else busy = false }
    /**
     * Evidence binds command, snapshot and read; the epoch check rejects a read begun before the
     * latest transition.
     */
    fun recordEvidence(command: NativeBoardAttachmentDelete, actual: NativeBoardAttachmentsSnapshot, read: NativeBoardAttachmentRead): Boolean {
        if (original != command || read.epoch != epoch || !matchesNativeBoardConversation(command.source.source, actual.source) || authority?.actorId != command.source.source.actorId) return false
        evidence = NativeBoardAttachmentEvidence(command, actual, read); return true
    }
    fun release(actual: NativeBoardAttachmentEvidence): Boolean {
        if (evidence != actual || original != actual.command || actual.read.epoch != epoch || authority?.actorId != actual.command.source.source.actorId) return false
        // Clears both pending and draft, so this works from either state, then demands an
        // unacknowledged read; the interlock stays held until completeRead.
        pending = null; draft = null; epoch++; requiredRead = NativeBoardAttachmentReadNeed(actual.command, false, epoch); evidence = null
        notice = "Local hold released. No server/provider rollback or prior completion is implied. Begin a separate original-source read."
        fresh = false; return true
    }
    fun completeRead(read: NativeBoardAttachmentRead, actual: NativeBoardAttachmentsSnapshot): Boolean {
        val required = requiredRead ?: return false
        // The read must carry this exact need and epoch, and the snapshot must satisfy it.
        if (read.epoch != epoch || read.need != required || !satisfiesNativeBoardAttachmentRead(required, actual)) return false
        requiredRead = null; evidence = null; epoch++; interlock.release(owner)
        notice = if (required.acknowledged) "Acknowledged deletion verified in the original task's complete file register." else "The separately begun original-source read completed. No prior outcome was inferred."
        return true
    }
    /**
     * Sets the notice only if the captured context is still current.
     */
    fun saved(presenter: String, generation: Long, access: Long) { if (current(presenter, generation, access)) notice = "The verified file bytes were saved to the selected document." }
}
