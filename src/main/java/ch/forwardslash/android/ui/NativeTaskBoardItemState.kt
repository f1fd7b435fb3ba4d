/*
 * Tracks one task-board item's edit lifecycle as Compose state. A draft becomes pending on
 * capture, then acknowledge, rejectInitial or release turn it into a required read, and
 * completeRead clears that read once a matching snapshot arrives. This instance's owner token
 * holds the shared NativeBoardMutationInterlock from the first draft until no draft, pending
 * command or required read remains. While the interlock is held, the api blocks native board
 * writes. Access fields (boards, roster, actor, rights) are reset separately by clearAccess when
 * authorization fails.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardMemberRoster
import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskEditor
import ch.forwardslash.android.data.NativeBoardTaskReadNeed
import ch.forwardslash.android.data.NativeBoardTaskReceipt
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.matchesNativeBoardTaskSource
import ch.forwardslash.android.data.nativeBoardTaskRequest
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.parseNativeBoardMemberRoster
import ch.forwardslash.android.data.satisfiesNativeBoardTaskRead
import ch.forwardslash.android.data.savedViewMemberId

internal class NativeTaskBoardItemState(
    api: ForwardslashApi? = null,
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    init {
        // The predicate reads interlock.held on every check, so write blocking follows the
        // interlock as it is acquired and released later, not a value fixed at construction.
        api?.nativeBoardWritesBlocked = { interlock.held }
    }

    /**
     * Identity token that marks this instance as the interlock holder; other compares the current
     * holder against it.
     */
    private val owner = Any()
    private var heldDraft by mutableStateOf<NativeBoardTaskCommand?>(null)
    var draft: NativeBoardTaskCommand?
        get() = heldDraft
        set(value) {
            // A new draft must not conflict with a pending or unread command and needs the interlock.
            check(
                value == null ||
                    ((pending == null || pending == value) &&
                        (requiredRead == null || heldDraft == value) &&
                        interlock.acquire(owner, "Original task-board field request")),
            )
            heldDraft = value
            // Releases only when nothing else is outstanding, so a draft cleared by acknowledge or
            // release, after requiredRead is already set, keeps the interlock held.
            if (value == null && pending == null && requiredRead == null) interlock.release(owner)
        }
    var editors by mutableStateOf<Map<String, NativeBoardTaskEditor>>(emptyMap())
    var pending by mutableStateOf<NativeBoardTaskCommand?>(null)
        private set
    var requiredRead by mutableStateOf<NativeBoardTaskReadNeed?>(null)
        private set
    var evidence by mutableStateOf<NativeBoardTaskSnapshot?>(null)
    var boards by mutableStateOf<Map<String, NativeTaskBoard>>(emptyMap())
    var roster by mutableStateOf<NativeBoardMemberRoster?>(null)
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    /**
     * Bumped on every lifecycle transition and stored in each NativeBoardTaskReadNeed, so every
     * need carries the epoch of the transition that created it.
     */
    private var epoch = 0L
    var accessGeneration by mutableStateOf(0L)
        private set
    var actorId by mutableStateOf<String?>(null)
    var authorized by mutableStateOf(false)
    var writeAllowed by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    val other: Boolean get() = interlock.other(owner)
    val blocked: Boolean get() = pending != null || requiredRead != null || other
    val holdsIntent: Boolean get() = blocked || draft != null

    fun capture(command: NativeBoardTaskCommand, recovering: Boolean) {
        nativeBoardTaskRequest(command)
        // A fresh capture needs no outstanding intent and the command already set as draft; a
        // recovering capture resends the command that is still pending.
        check(if (recovering) pending == command else !blocked && draft == command)
        // pending is set before draft so that the draft setter's pending == value check passes.
        pending = command
        draft = command
        evidence = null
        fresh = false
        epoch += 1
    }

    fun acknowledge(command: NativeBoardTaskCommand, receipt: NativeBoardTaskReceipt): Boolean {
        if (pending != command) return false
        epoch += 1
        // requiredRead is set before draft is cleared, so the draft setter sees it and leaves the
        // interlock held until completeRead.
        requiredRead = NativeBoardTaskReadNeed(command, receipt, epoch)
        pending = null
        draft = null
        evidence = null
        fresh = false
        // Drops cached editors whose source has the same boardId and seq as the acknowledged
        // command.
        editors = editors.filterNot {
            it.value.source.boardId == command.source.boardId &&
                it.value.source.seq == command.source.seq
        }
        return true
    }

    fun rejectInitial(command: NativeBoardTaskCommand) {
        if (pending != command) return
        pending = null
        evidence = null
        fresh = false
        epoch += 1
        // Unlike acknowledge and release, the draft is kept, so completeRead will not release the
        // interlock while it remains.
        requiredRead = NativeBoardTaskReadNeed(command, null, epoch)
    }

    fun release(command: NativeBoardTaskCommand, actual: NativeBoardTaskSnapshot): Boolean {
        // A snapshot that does not match the command's source leaves every field unchanged and
        // returns false.
        if (pending != command || !matchesNativeBoardTaskSource(command, actual)) return false
        epoch += 1
        requiredRead = NativeBoardTaskReadNeed(command, null, epoch)
        pending = null
        draft = null
        evidence = null
        fresh = false
        return true
    }

    fun completeRead(need: NativeBoardTaskReadNeed?, actual: NativeBoardTaskSnapshot): Boolean {
        // A need from another transition, a command still pending, or a snapshot that does not
        // satisfy the read leaves requiredRead in place.
        if (need == null || need != requiredRead || pending != null ||
            !satisfiesNativeBoardTaskRead(need, actual)
        ) {
            return false
        }
        requiredRead = null
        evidence = null
        if (draft == null) interlock.release(owner)
        return true
    }

    fun clearAccess() {
        // accessGeneration counts resets; pending, draft and requiredRead are left untouched, so
        // an in-flight mutation survives a loss of access.
        accessGeneration += 1
        boards = emptyMap()
        roster = null
        evidence = null
        actorId = null
        authorized = false
        writeAllowed = false
        fresh = false
    }

    fun membership(response: ApiResponse, workspaceId: String, actor: String? = null): String? {
        var value = savedViewMemberId(response, workspaceId)
        // Example: actor "u1" with saved member id "u2" yields null, so a successful response then
        // clears access and leaves authorized false.
        if (value == null || actor != null && actor != value) value = null
        if (response.status in setOf(401, 403, 404) || response.isSuccess && value == null) clearAccess()
        actorId = value
        authorized = value != null
        // Write rights are checked only for a resolved member id; without one, writeAllowed is
        // always false.
        writeAllowed = value != null && nativeBoardWritePermitted(response, workspaceId, value)
        return value
    }

    fun source(response: ApiResponse, boardId: String, actualRead: Boolean = false) {
        if (response.status in setOf(401, 403)) clearAccess()
        else if (actualRead && response.status == 404) boards = boards - boardId
    }

    fun applyRoster(response: ApiResponse, workspaceId: String, actor: String): NativeBoardMemberRoster? {
        if (response.status in setOf(401, 403)) clearAccess()
        else if (response.isSuccess && response.body?.optJSONObject("data")?.opt("currentUserId") != actor) {
            clearAccess()
        }
        roster = parseNativeBoardMemberRoster(response, workspaceId, actor)
        return roster
    }

    fun applySnapshot(actual: NativeBoardTaskSnapshot) {
        // A snapshot without a board removes the cached entry for its boardId instead of storing
        // null.
        boards = actual.board?.let { boards + (actual.boardId to it) } ?: (boards - actual.boardId)
    }
}
