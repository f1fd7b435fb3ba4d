package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardCreateCommand
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreateNeed
import ch.forwardslash.android.data.NativeBoardCreateRead
import ch.forwardslash.android.data.NativeBoardCreateReceipt
import ch.forwardslash.android.data.NativeBoardCreateSource
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.matchesNativeBoardCreateSource
import ch.forwardslash.android.data.nativeBoardCreateRequest
import ch.forwardslash.android.data.nativeBoardCreatedDetail
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.satisfiesNativeBoardCreateRead
import ch.forwardslash.android.data.savedViewMemberId

/**
 * Holds one board-creation form and its command as it moves from draft to pending send to a
 * required confirming read, alongside the caller's access state; the shared interlock is held from
 * stage until discard or a completed read.
 */
class NativeBoardCreationState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    /**
     * Identity token this instance presents to the interlock, so acquire, release and other() can
     * tell this state apart from other holders.
     */
    private val owner = Any()
    // Bumped on stage, discard, capture, receipt, release and completed reads so stale callbacks cannot issue reads or apply evidence.
    private var epoch = 0L
    /**
     * Last non-null member id seen by membership; clearAccess keeps it, so a later response naming
     * a different member resets access.
     */
    private var projectionActor: String? = null
    var title by mutableStateOf("")
    var privacy by mutableStateOf("private")
    var permission by mutableStateOf("rw")
    var visible by mutableStateOf(false)
    var draft by mutableStateOf<NativeBoardCreateCommand?>(null)
        private set
    var pending by mutableStateOf<NativeBoardCreateCommand?>(null)
        private set
    var requiredRead by mutableStateOf<NativeBoardCreateNeed?>(null)
        private set
    /**
     * Prefers the pending command, then the command awaiting its read, then the draft.
     */
    val original: NativeBoardCreateCommand?
        get() = pending ?: requiredRead?.command ?: draft
    var evidence by mutableStateOf<NativeBoardCreateEvidence?>(null)
        private set
    var source by mutableStateOf<NativeBoardCreateSource?>(null)
        private set
    var resolved by mutableStateOf<NativeTaskBoard?>(null)
        private set
    var generation by mutableStateOf(0L)
    /**
     * Incremented by every clearAccess, so a value captured earlier differs once access has been
     * reset.
     */
    var access by mutableStateOf(0L)
        private set
    var actorId by mutableStateOf<String?>(null)
        private set
    var authorized by mutableStateOf(false)
        private set
    var writeAllowed by mutableStateOf(false)
        private set
    var fresh by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    val visibleOriginal: NativeBoardCreateCommand?
        get() = original?.takeIf { authorized && actorId == it.actorId }
    val other: Boolean
        get() = interlock.other(owner)
    /**
     * True while another owner holds the interlock or this state is between capture and a
     * completed read.
     */
    val blocked: Boolean
        get() = other || pending != null || requiredRead != null
    val holdsIntent: Boolean
        get() = blocked || draft != null

    /**
     * Snapshots the current epoch and need; accepts later rejects the snapshot once either has
     * changed.
     */
    fun beginRead(): NativeBoardCreateRead = NativeBoardCreateRead(epoch, requiredRead)

    fun accepts(read: NativeBoardCreateRead): Boolean =
        read.epoch == epoch && read.need == requiredRead && !busy

    fun stage(command: NativeBoardCreateCommand) {
        nativeBoardCreateRequest(command)
        // Kotlin's check throws IllegalStateException on failure; && short-circuits, so the
        // interlock is only asked to acquire when no intent is held.
        check(!holdsIntent && interlock.acquire(owner, Original))
        draft = command
        evidence = null
        resolved = null
        bump()
    }

    /**
     * Returns false, changing nothing, once the command has been captured or is awaiting its read.
     */
    fun discard(command: NativeBoardCreateCommand): Boolean = (draft == command && pending == null && requiredRead == null).also { discarded ->
        if (discarded) {
            draft = null
            evidence = null
            bump()
            interlock.release(owner)
        }
    }

    fun capture(command: NativeBoardCreateCommand) {
        nativeBoardCreateRequest(command)
        // Only the exact staged draft can be captured.
        check(!blocked && draft == command && interlock.acquire(owner, Original))
        pending = command
        evidence = null
        fresh = false
        bump()
    }

    fun acknowledge(command: NativeBoardCreateCommand, receipt: NativeBoardCreateReceipt): Boolean =
        (pending == command).also { adopted ->
            if (adopted) {
                pending = null
                draft = null
                // The incremented epoch both invalidates reads begun earlier and goes into the new
                // need. Example: a read begun at epoch 4 fails accepts once acknowledge moves the
                // epoch to 5.
                requiredRead = NativeBoardCreateNeed(command, receipt, ++epoch)
                evidence = null
                // The title resets only once the send is acknowledged, while the interlock stays
                // held until completeRead.
                title = ""
                fresh = false
            }
        }

    fun recordEvidence(
        command: NativeBoardCreateCommand,
        actual: NativeBoardCreateSource,
        read: NativeBoardCreateRead,
    ): Boolean = (accepts(read) && original == command && (pending != null || requiredRead != null) &&
        matchesNativeBoardCreateSource(command, actual)).also { recorded ->
        if (recorded) evidence = NativeBoardCreateEvidence(command, actual, read)
    }

    /**
     * The evidence must be the exact object recorded, and its read must still be current.
     */
    fun release(review: NativeBoardCreateEvidence): Boolean =
        (evidence == review && accepts(review.read) && original == review.command &&
            (pending != null || requiredRead != null)).also { released ->
            if (released) {
                pending = null
                draft = null
                // The null receipt means the later completeRead leaves resolved null.
                requiredRead = NativeBoardCreateNeed(review.command, null, ++epoch)
                evidence = null
                fresh = false
            }
        }

    /**
     * Returns false when no read is required; only a current read of the same need, with nothing
     * pending and a satisfying source, completes it.
     */
    fun completeRead(read: NativeBoardCreateRead, actual: NativeBoardCreateSource): Boolean =
        requiredRead?.let { need ->
            (accepts(read) && read.need == need && pending == null && satisfiesNativeBoardCreateRead(need, actual)).also { complete ->
                if (complete) {
                    // Builds the created detail only when the need carries a receipt.
                    resolved = need.receipt?.let { nativeBoardCreatedDetail(need.command, it, actual) }
                    requiredRead = null
                    evidence = null
                    bump()
                    interlock.release(owner)
                }
            }
        } == true

    /**
     * Leaves draft, pending, the required read and the interlock untouched, so a command in flight
     * survives a loss of access.
     */
    fun clearAccess() {
        access++
        actorId = null
        authorized = false
        writeAllowed = false
        fresh = false
        source = null
        resolved = null
        evidence = null
        notice = null
        title = ""
        privacy = "private"
        permission = "rw"
    }

    fun membership(response: ApiResponse, workspaceId: String, actor: String? = null): String? {
        // When actor is given, an id naming anyone else counts as no membership.
        val parsed = savedViewMemberId(response, workspaceId)
            ?.takeIf { actor == null || it == actor }
        // Access resets on 401, 403 or 404, on success with no member id, or when the id differs
        // from the one seen before.
        if (response.status in setOf(401, 403, 404) ||
            (response.isSuccess && parsed == null) ||
            (parsed != null && projectionActor != null && parsed != projectionActor)
        ) clearAccess()
        if (parsed != null) projectionActor = parsed
        actorId = parsed
        authorized = parsed != null
        // Writing is allowed only with a member id and the response's write permission for that
        // workspace.
        writeAllowed = parsed != null && nativeBoardWritePermitted(response, workspaceId, parsed)
        return parsed
    }

    fun sourceResponse(response: ApiResponse) {
        // Only resets access on these statuses; the source itself is set separately through
        // applySource.
        if (response.status in setOf(401, 403, 404)) clearAccess()
    }

    fun applySource(actual: NativeBoardCreateSource) {
        source = actual
    }

    private fun bump() {
        epoch++
    }

    private companion object {
        /**
         * Label passed to the interlock with this owner when staging or capturing.
         */
        const val Original = "Original unkeyed Board creation"
    }
}
