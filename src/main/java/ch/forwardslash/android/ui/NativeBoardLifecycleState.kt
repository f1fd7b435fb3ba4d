/*
 * Moves one board metadata or lifecycle command through draft, pending and required-read stages,
 * holding the shared interlock from when a draft is set until a confirming read arrives. capture
 * turns the draft into pending. acknowledge, rejectInitial or release then turn pending into a
 * requiredRead need, and completeRead clears that need once a snapshot satisfies it. Separately,
 * membership, source and applySnapshot keep the access flags and per-board cache in step with
 * responses, and clearAccess wipes them.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardLifecycleCommand
import ch.forwardslash.android.data.NativeBoardLifecycleReadNeed
import ch.forwardslash.android.data.NativeBoardLifecycleReceipt
import ch.forwardslash.android.data.NativeBoardNameDraft
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.matchesNativeBoardLifecycleSource
import ch.forwardslash.android.data.nativeBoardLifecycleRequest
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.parseNativeBoardLifecycleReceipt
import ch.forwardslash.android.data.satisfiesNativeBoardLifecycleRead
import ch.forwardslash.android.data.savedViewMemberId

/** Holds one Original Board metadata/lifecycle request in the interlock until a read confirms it. */
class NativeBoardLifecycleState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    var names by mutableStateOf<Map<String, NativeBoardNameDraft>>(emptyMap())

    private var heldDraft by mutableStateOf<NativeBoardLifecycleCommand?>(null)
    var draft: NativeBoardLifecycleCommand?
        get() = heldDraft
        set(value) {
            // Because && binds tighter, clearing to null always passes. A non-null draft needs
            // pending unset or equal, requiredRead unset or the draft unchanged, and the interlock
            // free or already owned; otherwise check throws.
            check(value == null || (pending == null || pending == value) &&
                (requiredRead == null || heldDraft == value) &&
                interlock.acquire(owner, "Original Board metadata/lifecycle request"))
            heldDraft = value
            // The interlock is kept while any of the three stages is still set.
            if (value == null && pending == null && requiredRead == null) interlock.release(owner)
        }
    var pending by mutableStateOf<NativeBoardLifecycleCommand?>(null)
        private set
    var requiredRead by mutableStateOf<NativeBoardLifecycleReadNeed?>(null)
        private set

    var evidence by mutableStateOf<NativeBoardTaskSnapshot?>(null)
    var boards by mutableStateOf<Map<String, NativeTaskBoard>>(emptyMap())
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    var accessGeneration by mutableStateOf(0L)
        private set
    var actorId by mutableStateOf<String?>(null)
    var authorized by mutableStateOf(false)
    var writeAllowed by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    private var epoch = 0L
    private val owner = Any()

    val other get() = interlock.other(owner)
    val blocked get() = pending != null || requiredRead != null || other
    val holdsIntent get() = blocked || draft != null

    fun capture(command: NativeBoardLifecycleCommand, recovering: Boolean) {
        nativeBoardLifecycleRequest(command)
        // Recovery resends the pending command and needs no other interlock holder; a fresh
        // capture needs nothing blocking and the draft already set to this command.
        check(if (recovering) pending == command && !other else !blocked && draft == command)
        pending = command
        draft = command
        evidence = null
        fresh = false
        epoch++
    }

    fun acknowledge(command: NativeBoardLifecycleCommand, receipt: NativeBoardLifecycleReceipt): Boolean {
        if (pending != command) return false
        // requiredRead is set before draft is cleared, so the draft setter sees a remaining stage
        // and keeps the interlock until completeRead.
        requiredRead = NativeBoardLifecycleReadNeed(command, receipt, ++epoch)
        pending = null
        draft = null
        names = names - command.source.boardId
        evidence = null
        fresh = false
        return true
    }

    fun rejectInitial(command: NativeBoardLifecycleCommand) {
        if (pending != command) return
        // draft is left in place, so the interlock stays held even after completeRead.
        requiredRead = NativeBoardLifecycleReadNeed(command, null, ++epoch)
        pending = null
        evidence = null
        fresh = false
    }

    fun release(command: NativeBoardLifecycleCommand, actual: NativeBoardTaskSnapshot): Boolean {
        if (pending != command || !matchesNativeBoardLifecycleSource(command, actual)) return false
        requiredRead = NativeBoardLifecycleReadNeed(command, null, ++epoch)
        pending = null
        draft = null
        evidence = null
        fresh = false
        return true
    }

    fun completeRead(need: NativeBoardLifecycleReadNeed?, actual: NativeBoardTaskSnapshot): Boolean {
        if (need == null || need != requiredRead || pending != null ||
            !satisfiesNativeBoardLifecycleRead(need, actual)
        ) return false
        requiredRead = null
        evidence = null
        // A remaining draft keeps the interlock; otherwise this ends the hold begun when the draft
        // was set.
        if (draft == null) interlock.release(owner)
        return true
    }

    /**
     * Ends a read begun while need and pending were held: the read completes the need when the
     * stored Board satisfies it, and while the same intent is still pending the stored Board
     * becomes its evidence.
     */
    fun finishRefresh(need: NativeBoardLifecycleReadNeed?, pending: NativeBoardLifecycleCommand?) {
        val source = (need?.command ?: pending)?.source
        val actual = source?.let { s -> actorId?.let { NativeBoardTaskSnapshot(s.workspaceId, it, s.boardId, 1, boards[s.boardId]) } }
        if (need != null && actual != null && !completeRead(need, actual)) {
            error = "The Board read does not show the confirmed change yet. Read the original again."
        }
        if (pending != null && pending == this.pending) evidence = actual
        fresh = true
    }

    /**
     * Records the sent command as pending, then turns a verified receipt into a required read; a
     * refusal also requires a read, and an unverifiable outcome keeps the intent pending for a retry.
     */
    fun completeMutation(response: ApiResponse, command: NativeBoardLifecycleCommand, recovering: Boolean) {
        if (pending != command) capture(command, recovering)
        val receipt = parseNativeBoardLifecycleReceipt(response, command)
        when {
            receipt != null && acknowledge(command, receipt) ->
                notice = "The Board change was acknowledged. Read the original Board before another change."
            response.status in 400..499 -> {
                rejectInitial(command)
                error = response.message ?: "The Board change was refused."
            }
            else -> error = response.message ?: "The Board write outcome is unknown. Retry the same intent or read the original."
        }
    }

    fun clearAccess() {
        accessGeneration++
        boards = emptyMap()
        evidence = null
        actorId = null
        authorized = false
        writeAllowed = false
        fresh = false
    }

    fun membership(response: ApiResponse, workspaceId: String, actor: String? = null): String? {
        var member = savedViewMemberId(response, workspaceId)
        // A member differing from the expected actor counts as none; actor "a" with member "b"
        // clears access and leaves authorized false.
        if (member == null || actor != null && actor != member) member = null
        if (response.status in setOf(401, 403, 404) || (response.isSuccess && member == null)) clearAccess()
        actorId = member
        authorized = member != null
        writeAllowed = member != null && nativeBoardWritePermitted(response, workspaceId, member)
        return member
    }

    fun source(response: ApiResponse, boardId: String, actualRead: Boolean = false) {
        when {
            response.status in setOf(401, 403) -> clearAccess()
            // A 404 removes the cached board only for a read of that board itself.
            actualRead && response.status == 404 -> boards = boards - boardId
        }
    }

    fun applySnapshot(actual: NativeBoardTaskSnapshot) {
        // A snapshot without a board deletes the cached entry for that id.
        boards = actual.board?.let { boards + (actual.boardId to it) } ?: (boards - actual.boardId)
    }
}
