/*
 * Tracks one Board CSV import through observable state, from draft to pending, then closed by a
 * receipt or by reviewed evidence, and finally confirmed by a follow-up read. Each step of that
 * lifecycle increments a private epoch, so a read begun with beginRead is refused by accepts once
 * the state has moved on. Membership and source responses set authorization, and clearAccess wipes
 * access-bound data while keeping the import intent. Calls must go stage, capture, then
 * acknowledge or release, then completeRead; discard can only undo a draft that was never
 * captured.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardCsvCommand
import ch.forwardslash.android.data.NativeBoardCsvEvidence
import ch.forwardslash.android.data.NativeBoardCsvFile
import ch.forwardslash.android.data.NativeBoardCsvRead
import ch.forwardslash.android.data.NativeBoardCsvReadNeed
import ch.forwardslash.android.data.NativeBoardCsvReceipt
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.matchesNativeBoardCsvSource
import ch.forwardslash.android.data.nativeBoardCsvRequest
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.originalNativeBoardCsvSource
import ch.forwardslash.android.data.parseNativeBoardCsv
import ch.forwardslash.android.data.savedViewMemberId

class NativeBoardCsvState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    /**
     * Identity token this instance presents to the interlock on every acquire, release and other
     * query.
     */
    private val owner = Any()
    /**
     * Counter checked by accepts; stage, discard, capture, acknowledge, release and completeRead
     * each add one, voiding reads begun before.
     */
    private var epoch = 0L
    var draft by mutableStateOf<NativeBoardCsvCommand?>(null); private set
    var pending by mutableStateOf<NativeBoardCsvCommand?>(null); private set
    var requiredRead by mutableStateOf<NativeBoardCsvReadNeed?>(null); private set
    var evidence by mutableStateOf<NativeBoardCsvEvidence?>(null); private set
    var files by mutableStateOf<Map<String, NativeBoardCsvFile>>(emptyMap())
    var boards by mutableStateOf<Map<String, NativeTaskBoard>>(emptyMap()); private set
    var generation by mutableStateOf(0L)
    var visible by mutableStateOf(false)
    // Incremented every time access-bound state is cleared.
    var access by mutableStateOf(0L); private set
    private var projectionActor: String? = null
    var actorId by mutableStateOf<String?>(null); private set
    var authorized by mutableStateOf(false); private set
    var writeAllowed by mutableStateOf(false); private set
    var fresh by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /**
     * Picks pending first, then the required read's command, then the draft, so the most advanced
     * stage wins.
     */
    val original: NativeBoardCsvCommand?
        get() = pending ?: requiredRead?.command ?: draft

    val other: Boolean get() = interlock.other(owner)
    /**
     * True while another holder has the interlock or this import is pending or still awaits its
     * confirming read.
     */
    val blocked: Boolean get() = other || pending != null || requiredRead != null
    val holdsIntent: Boolean get() = blocked || draft != null

    // Hidden while not authorized; the underlying state is kept as it is.
    val visibleOriginal: NativeBoardCsvCommand? get() = if (authorized) original else null
    val visibleNotice: String? get() = if (authorized) notice else null

    fun beginRead(): NativeBoardCsvRead = NativeBoardCsvRead(epoch, requiredRead)
    /**
     * For example, a read begun at epoch 3 is refused once capture raises epoch to 4, and any read
     * is refused while busy.
     */
    fun accepts(read: NativeBoardCsvRead): Boolean = read.epoch == epoch && read.need == requiredRead && !busy

    fun stage(command: NativeBoardCsvCommand) {
        nativeBoardCsvRequest(command)
        // Short-circuit means acquire runs only when no intent is held; either failure throws
        // IllegalStateException.
        check(!holdsIntent && interlock.acquire(owner, "Original unkeyed Board CSV import"))
        draft = command
        evidence = null
        epoch += 1
    }

    fun discard(command: NativeBoardCsvCommand): Boolean {
        // Returns false once the command has been captured or is awaiting a read, since only a
        // bare draft may be dropped.
        if (draft != command || pending != null || requiredRead != null) return false
        draft = null
        evidence = null
        epoch += 1
        interlock.release(owner)
        return true
    }

    fun capture(command: NativeBoardCsvCommand) {
        nativeBoardCsvRequest(command)
        // The same command must already be the draft; acquire is asked again for the same owner.
        check(!blocked && draft == command && interlock.acquire(owner, "Original unkeyed Board CSV import"))
        pending = command
        evidence = null
        fresh = false
        epoch += 1
    }

    // Closes the pending command on its receipt and requires a follow-up read.
    fun acknowledge(command: NativeBoardCsvCommand, receipt: NativeBoardCsvReceipt): Boolean {
        // A receipt for any command other than the pending one is ignored and nothing changes.
        if (pending != command) return false
        pending = null
        draft = null
        epoch += 1
        // The need records the already incremented epoch, tying it to this transition.
        requiredRead = NativeBoardCsvReadNeed(command, receipt, epoch)
        // Removes the cached file for the imported board.
        files = files - command.source.boardId
        evidence = null
        fresh = false
        return true
    }

    // Stores evidence only for an accepted read whose snapshot matches the command's source.
    fun recordEvidence(
        command: NativeBoardCsvCommand,
        actual: NativeBoardTaskSnapshot,
        read: NativeBoardCsvRead,
    ): Boolean {
        // Evidence is only taken while something is pending or awaiting a read, and only for the
        // command original reports.
        if (!accepts(read) || original != command || (pending == null && requiredRead == null)) return false
        if (!matchesNativeBoardCsvSource(command, actual)) return false
        evidence = NativeBoardCsvEvidence(command, actual, read)
        return true
    }

    // Drops pending and draft for the reviewed evidence and requires a follow-up read without receipt.
    fun release(review: NativeBoardCsvEvidence): Boolean {
        // The evidence must be the exact stored object's equal and its read still current, so any
        // transition since recording rejects it.
        if (evidence != review || !accepts(review.read) || original != review.command ||
            (pending == null && requiredRead == null)
        ) return false
        pending = null
        draft = null
        epoch += 1
        // A null receipt makes completeRead skip the original-source check.
        requiredRead = NativeBoardCsvReadNeed(review.command, null, epoch)
        evidence = null
        fresh = false
        return true
    }

    // The snapshot must match the command's source and, when a receipt exists, also its original source.
    fun completeRead(read: NativeBoardCsvRead, actual: NativeBoardTaskSnapshot): Boolean {
        val need = requiredRead ?: return false
        // The read must carry this same need and nothing may be pending again.
        if (!accepts(read) || read.need != need || pending != null) return false
        val post = matchesNativeBoardCsvSource(need.command, actual)
        if (!post) return false
        val origin = need.receipt == null || originalNativeBoardCsvSource(need.command, actual)
        if (!origin) return false
        requiredRead = null
        evidence = null
        epoch += 1
        // The interlock is released only here and in discard, after the board is confirmed.
        interlock.release(owner)
        return true
    }

    fun clearAccess() {
        // Bumping access lets readers tagged with an older value be recognized as stale.
        access += 1
        actorId = null
        authorized = false
        writeAllowed = false
        fresh = false
        boards = emptyMap()
        evidence = null
        files = emptyMap()
        notice = null
        // Draft, pending, required read, busy and loading are left untouched.
    }

    fun membership(response: ApiResponse, workspaceId: String, actor: String? = null): String? {
        // A supplied actor must equal the resolved member id, otherwise the result is null.
        val resolved = savedViewMemberId(response, workspaceId)?.takeIf { actor == null || actor == it }
        // A resolved actor other than the last projected one clears all access-bound state.
        if (response.status in setOf(401, 403, 404) || (response.isSuccess && resolved == null)) clearAccess()
        if (resolved != null && projectionActor != null && projectionActor != resolved) clearAccess()
        if (resolved != null) projectionActor = resolved
        actorId = resolved
        authorized = resolved != null
        // Write permission is false whenever no member resolved.
        writeAllowed = resolved?.let { nativeBoardWritePermitted(response, workspaceId, it) } ?: false
        return resolved
    }

    fun source(response: ApiResponse, boardId: String) {
        // Auth failures clear all access; a 404 forgets only that board.
        if (response.status in setOf(401, 403)) clearAccess()
        else if (response.status == 404) boards = boards - boardId
    }

    fun applySnapshot(actual: NativeBoardTaskSnapshot) {
        // A snapshot without a board removes the cached entry for its board id.
        actual.board?.let { boards = boards + (actual.boardId to it) } ?: run { boards = boards - actual.boardId }
    }

    /** Keeps a chosen CSV for the Board just read after the choice; unreadable text becomes the error. */
    fun pick(actual: NativeBoardTaskSnapshot, text: String) {
        val csv = runCatching { parseNativeBoardCsv(text) }.getOrElse {
            error = it.message ?: "The selected CSV could not be read."
            return
        }
        files = files + (actual.boardId to NativeBoardCsvFile("Selected CSV", csv))
        error = if (csv.rows.isEmpty()) "The selected CSV has no importable task text." else null
    }
}
