/*
 * Holds the Compose-observable state for one create or delete request against a board task and
 * moves it through a fixed sequence. A command is staged as a draft, captured as pending, then
 * turned into a required read by acknowledge, rejectInitial or release. completeRead clears that
 * read once a fetched snapshot satisfies it. A mutation interlock, which can be passed in, is
 * acquired with a private owner token while this intent is held; only discard and completeRead
 * release it. Access fields are reset together by clearAccess whenever the server denies or cannot
 * confirm membership.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReadNeed
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReceipt
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.matchesNativeBoardTaskLifecycleSource
import ch.forwardslash.android.data.nativeBoardTaskLifecycleRequest
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.satisfiesNativeBoardTaskLifecycleRead
import ch.forwardslash.android.data.savedViewMemberId

internal class NativeBoardTaskLifecycleState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    /**
     * Identity token for the interlock; a fresh object, so no other holder can pass the same
     * owner.
     */
    private val owner = Any()
    /**
     * Bumped on every capture and before each required read is built, and each read need is built
     * with the newly bumped value.
     */
    private var epoch = 0L

    var draft by mutableStateOf<NativeBoardTaskLifecycleCommand?>(null)
        private set
    var pending by mutableStateOf<NativeBoardTaskLifecycleCommand?>(null)
        private set
    var requiredRead by mutableStateOf<NativeBoardTaskLifecycleReadNeed?>(null)
        private set
    var creates by mutableStateOf<Map<String, NativeBoardTaskCreateDraft>>(emptyMap())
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

    /**
     * True when the interlock reports a holder other than this owner.
     */
    val other get() = interlock.other(owner)
    val blocked get() = other || pending != null || requiredRead != null
    val holdsIntent get() = blocked || draft != null

    /**
     * The request builder runs first and its result is dropped, so if it throws nothing has
     * changed. The check short-circuits, so the interlock is not asked when intent is already
     * held; a failed check throws IllegalStateException.
     */
    fun stage(command: NativeBoardTaskLifecycleCommand) {
        nativeBoardTaskLifecycleRequest(command)
        check(
            !holdsIntent &&
                interlock.acquire(owner, "Original Board task create/delete request"),
        )
        draft = command
        evidence = null
    }

    /**
     * Only an unsent draft can be discarded; once it is pending or awaiting a read, false is
     * returned and nothing is released.
     */
    fun discard(command: NativeBoardTaskLifecycleCommand): Boolean {
        if (draft != command || pending != null || requiredRead != null) return false
        draft = null
        interlock.release(owner)
        return true
    }

    fun capture(
        command: NativeBoardTaskLifecycleCommand,
        recovering: Boolean,
    ) {
        nativeBoardTaskLifecycleRequest(command)
        // With recovering true, the same pending command may be captured again without a draft
        // check; otherwise it must be the staged draft with nothing pending, awaiting a read or
        // held by another owner.
        check(
            !other &&
                if (recovering) {
                    pending == command
                } else {
                    !blocked && draft == command
                },
        )
        check(interlock.acquire(owner, "Original Board task create/delete request"))
        pending = command
        draft = command
        evidence = null
        fresh = false
        epoch += 1
    }

    fun acknowledge(
        command: NativeBoardTaskLifecycleCommand,
        receipt: NativeBoardTaskLifecycleReceipt,
    ): Boolean {
        if (pending != command) return false
        epoch += 1
        requiredRead = NativeBoardTaskLifecycleReadNeed(command, receipt, epoch)
        pending = null
        draft = null
        // The create draft keyed by the command's board id is dropped once the receipt arrives.
        creates = creates - command.source.boardId
        evidence = null
        fresh = false
        return true
    }

    /**
     * Unlike acknowledge and release, the draft is kept, so after the read completes the interlock
     * stays held for it.
     */
    fun rejectInitial(command: NativeBoardTaskLifecycleCommand) {
        if (pending != command) return
        epoch += 1
        requiredRead = NativeBoardTaskLifecycleReadNeed(command, null, epoch)
        pending = null
        evidence = null
        fresh = false
    }

    fun release(
        command: NativeBoardTaskLifecycleCommand,
        actual: NativeBoardTaskSnapshot,
    ): Boolean {
        // Proceeds only when the snapshot still matches the command's source; a mismatch returns
        // false and leaves pending untouched.
        if (
            pending != command ||
            !matchesNativeBoardTaskLifecycleSource(command, actual)
        ) {
            return false
        }
        epoch += 1
        requiredRead = NativeBoardTaskLifecycleReadNeed(command, null, epoch)
        pending = null
        draft = null
        evidence = null
        fresh = false
        return true
    }

    fun completeRead(
        need: NativeBoardTaskLifecycleReadNeed?,
        actual: NativeBoardTaskSnapshot,
    ): Boolean {
        val satisfied =
            need != null &&
                need == requiredRead &&
                pending == null &&
                satisfiesNativeBoardTaskLifecycleRead(need, actual)
        if (!satisfied) return false
        requiredRead = null
        evidence = null
        // With a draft still present, as after rejectInitial, the interlock is kept for it.
        if (draft == null) interlock.release(owner)
        return true
    }

    fun clearAccess() {
        accessGeneration += 1
        boards = emptyMap()
        evidence = null
        actorId = null
        authorized = false
        writeAllowed = false
        fresh = false
    }

    fun membership(
        response: ApiResponse,
        workspaceId: String,
        actor: String? = null,
    ): String? {
        val member = savedViewMemberId(response, workspaceId)?.takeIf {
            actor == null || actor == it
        }
        // For example, a successful response whose member id differs from a given actor yields
        // member null, counts as ambiguous and clears access; the fields below are then written
        // from that null.
        val denied = response.status in setOf(401, 403, 404)
        val ambiguous = response.isSuccess && member == null
        if (denied || ambiguous) clearAccess()
        actorId = member
        authorized = member != null
        writeAllowed = member?.let {
            nativeBoardWritePermitted(response, workspaceId, it)
        } ?: false
        return member
    }

    fun source(
        response: ApiResponse,
        boardId: String,
        actualRead: Boolean = false,
    ) {
        // Auth failures wipe all access; a 404 only forgets the board, and only when it came from
        // a direct read.
        if (response.status in setOf(401, 403)) {
            clearAccess()
            return
        }
        if (actualRead && response.status == 404) boards = boards - boardId
    }

    fun applySnapshot(actual: NativeBoardTaskSnapshot) {
        val board = actual.board
        // A snapshot without a board removes any cached entry for its board id.
        boards = if (board != null) boards + (actual.boardId to board) else boards - actual.boardId
    }
}
