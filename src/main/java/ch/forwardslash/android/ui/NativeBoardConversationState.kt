/*
 * Holds Compose-observable state for one board's comment flow. A command moves from draft (stage)
 * to pending (capture), then to a required read (acknowledge or release), and ends when
 * completeRead accepts a matching snapshot. Each step bumps an epoch, so reads begun earlier
 * through beginRead fail accepts. A shared interlock, keyed by a private owner object, is acquired
 * while a command is held and released on discard or completed read. The membership, source and
 * applyRoster calls wipe actor-bound data when a response signals lost access or a change of
 * actor.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardCommentCommand
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReadNeed
import ch.forwardslash.android.data.NativeBoardCommentReceipt
import ch.forwardslash.android.data.NativeBoardComposerSource
import ch.forwardslash.android.data.NativeBoardConversationRead
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeBoardMemberRoster
import ch.forwardslash.android.data.matchesNativeBoardConversation
import ch.forwardslash.android.data.nativeBoardCommentRequest
import ch.forwardslash.android.data.nativeBoardComposerSource
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.parseNativeBoardMemberRoster
import ch.forwardslash.android.data.satisfiesNativeBoardCommentRead
import ch.forwardslash.android.data.savedViewMemberId

internal class NativeBoardConversationState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    /**
     * Identity token for the interlock; each instance gets its own, so only this instance's
     * acquire and release match it.
     */
    private val owner = Any()
    /**
     * Bumped on every intent transition. A read begun at epoch 3 is rejected once capture moves it
     * to 4.
     */
    private var epoch = 0L
    private var presentedBoardId: String? = null
    /**
     * Last confirmed member. clearAccess does not reset it, so a later different member is still
     * detected.
     */
    private var projectionActor: String? = null

    var draft by mutableStateOf<NativeBoardCommentCommand?>(null)
        private set
    var pending by mutableStateOf<NativeBoardCommentCommand?>(null)
        private set
    var requiredRead by mutableStateOf<NativeBoardCommentReadNeed?>(null)
        private set
    var evidence by mutableStateOf<NativeBoardCommentEvidence?>(null)
        private set
    /**
     * Keyed by board id and sequence number, as applySnapshot builds the pair.
     */
    var snapshots by mutableStateOf<Map<Pair<String, Int>, NativeBoardConversationSnapshot>>(emptyMap())
        private set
    var roster by mutableStateOf<NativeBoardMemberRoster?>(null)
    private var composer by mutableStateOf<NativeBoardComposerSource?>(null)
    var text by mutableStateOf("")
    var mentions by mutableStateOf<List<String>>(emptyList())
    var selectedSeq by mutableStateOf<Int?>(null)
    var generation by mutableStateOf(0L)
    var visible by mutableStateOf(false)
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

    /**
     * A pending command wins, then the command awaiting its read, then the draft.
     */
    val original: NativeBoardCommentCommand?
        get() = pending ?: requiredRead?.command ?: draft

    val visibleOriginal: NativeBoardCommentCommand?
        get() = original.takeIf { authorized && actorId == it?.source?.source?.actorId }

    val other: Boolean
        get() = interlock.other(owner)

    val blocked: Boolean
        get() = other || pending != null || requiredRead != null

    val holdsIntent: Boolean
        get() = blocked || draft != null

    fun present(boardId: String) {
        // Re-presenting the same board keeps composer text; switching boards resets it.
        if (presentedBoardId == boardId) return

        presentedBoardId = boardId
        composer = null
        text = ""
        mentions = emptyList()
        selectedSeq = null
    }

    fun bindComposer(actual: NativeBoardConversationSnapshot) {
        val source = nativeBoardComposerSource(actual.source)
        // Text and mentions survive only if the snapshot maps to the same composer source as
        // before.
        if (composer != source) {
            text = ""
            mentions = emptyList()
        }
        composer = source
    }

    fun composerMatches(actual: NativeBoardConversationSnapshot): Boolean =
        composer != null && composer == nativeBoardComposerSource(actual.source)

    fun beginRead(): NativeBoardConversationRead =
        NativeBoardConversationRead(epoch, requiredRead)

    fun accepts(read: NativeBoardConversationRead): Boolean =
        read.epoch == epoch && read.need == requiredRead && !busy

    fun stage(command: NativeBoardCommentCommand) {
        nativeBoardCommentRequest(command)
        // error throws IllegalStateException. Staging needs no held intent and a successful
        // interlock acquisition.
        if (holdsIntent || !interlock.acquire(owner, "Original Board comment request or affected read")) error("Check failed.")

        draft = command
        evidence = null
        epoch += 1
    }

    fun discard(command: NativeBoardCommentCommand): Boolean {
        // Only an exactly matching draft can be dropped; once pending or awaiting a read it must
        // run its course.
        if (draft != command || pending != null || requiredRead != null) return false

        draft = null
        evidence = null
        epoch += 1
        interlock.release(owner)
        return true
    }

    fun capture(command: NativeBoardCommentCommand) {
        nativeBoardCommentRequest(command)
        // Capture needs the draft to equal this command and nothing blocking, then acquires the
        // interlock again.
        if (blocked || draft != command || !interlock.acquire(owner, "Original Board comment request or affected read")) error("Check failed.")

        pending = command
        evidence = null
        fresh = false
        epoch += 1
    }

    fun acknowledge(command: NativeBoardCommentCommand, receipt: NativeBoardCommentReceipt): Boolean {
        if (pending != command) return false

        pending = null
        draft = null
        epoch += 1
        // The need records the already bumped epoch, tying it to this transition, and carries the
        // receipt for satisfiesNativeBoardCommentRead.
        requiredRead = NativeBoardCommentReadNeed(command, receipt, epoch)
        evidence = null
        fresh = false
        text = ""
        mentions = emptyList()
        return true
    }

    fun recordEvidence(
        command: NativeBoardCommentCommand,
        actual: NativeBoardConversationSnapshot,
        read: NativeBoardConversationRead,
    ): Boolean {
        // Evidence is accepted only for the current original command while it is pending or
        // awaiting a read, from a read of the current epoch, and for a snapshot of the same
        // conversation.
        if (
            !accepts(read) ||
            original != command ||
            (pending == null && requiredRead == null) ||
            !matchesNativeBoardConversation(command.source.source, actual.source)
        ) return false

        evidence = NativeBoardCommentEvidence(command, actual, read)
        return true
    }

    fun release(review: NativeBoardCommentEvidence): Boolean {
        if (
            evidence != review ||
            !accepts(review.read) ||
            original != review.command ||
            (pending == null && requiredRead == null)
        ) return false

        pending = null
        draft = null
        epoch += 1
        // Unlike acknowledge, this need has no receipt.
        requiredRead = NativeBoardCommentReadNeed(review.command, null, epoch)
        evidence = null
        fresh = false
        text = ""
        mentions = emptyList()
        return true
    }

    fun completeRead(read: NativeBoardConversationRead, actual: NativeBoardConversationSnapshot): Boolean {
        val need = requiredRead ?: return false
        // The read must have started against this same need, nothing may be pending, and the
        // snapshot must satisfy the need; only then is the interlock released.
        if (!accepts(read) || read.need != need || pending != null || !satisfiesNativeBoardCommentRead(need, actual)) return false

        requiredRead = null
        evidence = null
        epoch += 1
        interlock.release(owner)
        return true
    }

    fun clearAccess() {
        // Changes on every reset. Intent fields and the interlock are left untouched.
        access += 1
        actorId = null
        authorized = false
        writeAllowed = false
        fresh = false
        snapshots = emptyMap()
        evidence = null
        roster = null
        composer = null
        text = ""
        mentions = emptyList()
        selectedSeq = null
        notice = null
    }

    fun membership(response: ApiResponse, workspaceId: String, actor: String? = null): String? {
        val member = savedViewMemberId(response, workspaceId)?.takeIf { actor == null || it == actor }
        // For actor "a", a successful response whose member is "b" yields a null member and clears
        // access, as do 401, 403 and 404.
        if (response.status in setOf(401, 403, 404) || (response.isSuccess && member == null)) {
            clearAccess()
        } else if (member != null && projectionActor != null && member != projectionActor) {
            clearAccess()
        }
        // actorId is set even when member is null, so a response such as 500 leaves authorization
        // off without clearing data.
        if (member != null) projectionActor = member
        actorId = member
        authorized = member != null
        writeAllowed = member != null && nativeBoardWritePermitted(response, workspaceId, member)
        return member
    }

    fun source(response: ApiResponse, boardId: String) {
        // 401 and 403 wipe all access; 404 drops only this board's snapshots and the roster.
        if (response.status in setOf(401, 403)) {
            clearAccess()
        } else if (response.status == 404) {
            snapshots = snapshots.filterKeys { it.first != boardId }
            roster = null
            fresh = false
        }
    }

    fun applyRoster(response: ApiResponse, workspaceId: String, actor: String): NativeBoardMemberRoster? {
        val parsed = parseNativeBoardMemberRoster(response, workspaceId, actor)
        // Roster is assigned after any clear, so a failed parse leaves it null.
        if (response.status in setOf(401, 403) || (response.isSuccess && parsed == null)) clearAccess()
        roster = parsed
        return parsed
    }

    fun applySnapshot(actual: NativeBoardConversationSnapshot) {
        // Replaces any earlier snapshot with the same board and sequence.
        snapshots = snapshots + (actual.source.boardId to actual.source.seq to actual)
    }
}
