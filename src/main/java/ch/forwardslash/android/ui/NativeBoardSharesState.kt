/*
 * Tracks one owner's board email-share request as it moves through draft, pending and a required
 * confirming read, alongside the caller's membership and per-board snapshots. stage sets a draft,
 * capture makes it pending, and acknowledge or release turns it into a required read. completeRead
 * then clears that read and releases the shared interlock. Every transition bumps epoch, so a read
 * begun earlier with beginRead is refused by accepts once anything has moved on. The access fields
 * are reset together by clearAccess, which leaves the request itself alone.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardShareCommand
import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardShareRead
import ch.forwardslash.android.data.NativeBoardShareReadNeed
import ch.forwardslash.android.data.NativeBoardShareReceipt
import ch.forwardslash.android.data.NativeBoardShareSnapshot
import ch.forwardslash.android.data.matchesNativeBoardShareSource
import ch.forwardslash.android.data.nativeBoardShareRequest
import ch.forwardslash.android.data.nativeBoardWritePermitted
import ch.forwardslash.android.data.satisfiesNativeBoardShareRead
import ch.forwardslash.android.data.savedViewMemberId

internal class NativeBoardSharesState(
    val interlock: NativeBoardMutationInterlock = NativeBoardMutationInterlock(),
) {
    /**
     * Identity token passed to the interlock, so this instance can tell its own hold apart from
     * another holder's.
     */
    private val owner = Any()
    /**
     * Bumped on every request transition. A NativeBoardShareRead taken at epoch 3 fails accepts
     * after acknowledge raises it to 4.
     */
    private var epoch = 0L
    var draft by mutableStateOf<NativeBoardShareCommand?>(null); private set
    var pending by mutableStateOf<NativeBoardShareCommand?>(null); private set
    var requiredRead by mutableStateOf<NativeBoardShareReadNeed?>(null)
        private set
    var evidence by mutableStateOf<NativeBoardShareEvidence?>(null); private set
    var snapshots by mutableStateOf(emptyMap<String, NativeBoardShareSnapshot>())
        private set
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    var access by mutableStateOf(0L)
        private set
    /**
     * Last member id seen by membership. clearAccess does not reset it, so a later id change is
     * still detected.
     */
    private var projectionActor: String? = null
    var actorId by mutableStateOf<String?>(null)
        private set
    var authorized by mutableStateOf(false); private set
    var writeAllowed by mutableStateOf(false); private set
    var fresh by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    fun beginRead(): NativeBoardShareRead =
        NativeBoardShareRead(epoch, requiredRead)

    fun accepts(read: NativeBoardShareRead): Boolean =
        read.epoch == epoch && read.need == requiredRead && !busy

    /**
     * Precedence is pending, then the required read's command, then the draft, so the most
     * advanced stage wins.
     */
    val original: NativeBoardShareCommand?
        get() = pending ?: requiredRead?.command ?: draft
    /**
     * Hidden unless the caller is authorized and the command's board has a snapshot marked owned;
     * a missing snapshot also hides it.
     */
    val visibleOriginal: NativeBoardShareCommand?
        get() = original?.takeIf {
            authorized && snapshots[it.source.source.boardId]?.owned == true
        }
    val other: Boolean get() = interlock.other(owner)
    /**
     * Any in-flight or unconfirmed request, or a hold by another owner, blocks a new stage.
     */
    val blocked: Boolean get() = other || pending != null || requiredRead != null
    val holdsIntent: Boolean get() = blocked || draft != null

    fun stage(command: NativeBoardShareCommand) {
        nativeBoardShareRequest(command)
        // Precondition: no intent is held and the interlock is granted; otherwise check throws
        // with the draft unchanged.
        check(!holdsIntent && interlock.acquire(owner, "Original owner Board email-share request"))
        draft = command
        evidence = null
        epoch++
    }

    fun discard(command: NativeBoardShareCommand): Boolean {
        // Only a bare draft equal to the command can be dropped; once captured, it must finish
        // through the read path.
        if (draft != command || pending != null || requiredRead != null) return false
        draft = null
        evidence = null
        epoch++
        interlock.release(owner)
        return true
    }

    fun capture(command: NativeBoardShareCommand, recovering: Boolean) {
        nativeBoardShareRequest(command)
        // When recovering, the command must already be pending. Otherwise it must be the unblocked
        // current draft.
        check(!other && if (recovering) pending == command else !blocked && draft == command)
        check(interlock.acquire(owner, "Original owner Board email-share request"))
        pending = command; evidence = null; fresh = false; epoch++
    }

    fun acknowledge(
        command: NativeBoardShareCommand,
        receipt: NativeBoardShareReceipt,
    ): Boolean {
        if (pending != command) return false
        // epoch is bumped before the need is built, so the need records the new epoch.
        pending = null; draft = null; epoch++
        requiredRead = NativeBoardShareReadNeed(command, receipt, epoch)
        evidence = null; fresh = false
        return true
    }

    fun recordEvidence(
        command: NativeBoardShareCommand,
        actual: NativeBoardShareSnapshot,
        read: NativeBoardShareRead,
    ): Boolean {
        // Evidence is stored only for the current stage's command, from a still-valid read, and
        // only after capture or acknowledge. The snapshot must also match the command's source.
        if (!accepts(read) || original != command ||
                pending == null && requiredRead == null || !matchesNativeBoardShareSource(command, actual)
        ) return false
        evidence = NativeBoardShareEvidence(command, actual, read)
        return true
    }

    fun release(review: NativeBoardShareEvidence): Boolean {
        if (evidence != review || !accepts(review.read) ||
                original != review.command || pending == null && requiredRead == null
        ) return false
        // Like acknowledge but with no receipt, so the required read is satisfied by the reviewed
        // evidence rather than a server receipt.
        pending = null; draft = null; epoch++
        requiredRead = NativeBoardShareReadNeed(review.command, null, epoch)
        evidence = null; fresh = false
        return true
    }

    fun completeRead(read: NativeBoardShareRead, actual: NativeBoardShareSnapshot): Boolean {
        val need = requiredRead ?: return false
        if (!accepts(read) || read.need != need || pending != null ||
                !satisfiesNativeBoardShareRead(need, actual)
        ) return false
        // Only here, and in discard, does this owner's interlock hold end.
        requiredRead = null; evidence = null; epoch++
        interlock.release(owner)
        return true
    }

    fun clearAccess() {
        // access rises on each reset, marking a new access generation; draft, pending and
        // requiredRead are kept.
        access++; actorId = null; authorized = false; writeAllowed = false
        fresh = false; snapshots = emptyMap(); evidence = null; notice = null
    }

    fun membership(
        response: ApiResponse,
        workspaceId: String,
        actor: String? = null,
    ): String? {
        var id = savedViewMemberId(response, workspaceId)
        if (actor != null && actor != id) id = null
        // Denied or missing responses, or a success without a member id, wipe access. Later, a
        // different member from the last one seen also wipes it. Example: projectionActor "a",
        // response id "b" clears everything, then "b" is recorded.
        if (response.status in setOf(401, 403, 404) || response.isSuccess && id == null) clearAccess()
        else if (id != null && projectionActor != null && id != projectionActor) clearAccess()
        if (id != null) projectionActor = id
        actorId = id
        authorized = id != null
        writeAllowed = id != null && nativeBoardWritePermitted(response, workspaceId, id)
        return id
    }

    fun source(response: ApiResponse, boardId: String) {
        // 401 or 403 drops all access, while 404 removes only that board's snapshot.
        if (response.status in setOf(401, 403)) clearAccess()
        else if (response.status == 404) snapshots = snapshots - boardId
    }

    fun applySnapshot(actual: NativeBoardShareSnapshot) {
        // One snapshot per boardId; a newer one replaces the older.
        snapshots = snapshots + (actual.source.boardId to actual)
        if (!actual.owned) notice = null
    }
}
