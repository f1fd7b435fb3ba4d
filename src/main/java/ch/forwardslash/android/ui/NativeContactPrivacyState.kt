/*
 * Guides one contact Privacy command from draft to confirmed outcome, holding it in Compose state
 * so the UI redraws on each change. review stores a draft and capture moves it to pending, and
 * each step needs the interlock to be acquired for this instance's owner token. acknowledge,
 * rejectInitial or release then turn the pending command into a required read, and completeRead
 * clears that read once a snapshot satisfies it. Responses that refuse access wipe cached
 * snapshots, actor and role.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativePrivacyCommand
import ch.forwardslash.android.data.NativePrivacyEditor
import ch.forwardslash.android.data.NativePrivacyReadNeed
import ch.forwardslash.android.data.NativePrivacyReceipt
import ch.forwardslash.android.data.NativePrivacySnapshot
import ch.forwardslash.android.data.matchesNativePrivacySource
import ch.forwardslash.android.data.nativePrivacyRequest
import ch.forwardslash.android.data.nativePrivacyRole
import ch.forwardslash.android.data.satisfiesNativePrivacyRead

// Holds a contact Privacy command from review until a read confirms its outcome.
class NativeContactPrivacyState(
    val interlock: NativeContactMutationInterlock = NativeContactMutationInterlock(),
) {
    var draft by mutableStateOf<NativePrivacyCommand?>(null)
        private set

    internal var editor by mutableStateOf<NativePrivacyEditor?>(null)

    var pending by mutableStateOf<NativePrivacyCommand?>(null)
        private set

    var requiredRead by mutableStateOf<NativePrivacyReadNeed?>(null)
        private set

    var evidence by mutableStateOf<NativePrivacySnapshot?>(null)

    var snapshots by mutableStateOf<Map<String, NativePrivacySnapshot>>(emptyMap())

    var visible by mutableStateOf(false)

    var generation by mutableStateOf(0L)

    var accessGeneration by mutableStateOf(0L)
        private set

    var actorId by mutableStateOf<String?>(null)

    var role by mutableStateOf<String?>(null)

    var busy by mutableStateOf(false)

    var loading by mutableStateOf(false)

    var fresh by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)

    var notice by mutableStateOf<String?>(null)

    /**
     * Pre-incremented for each new read need, so successive needs for the same command carry
     * different numbers.
     */
    private var epoch = 0L
    private val owner = Any()

    val other: Boolean
        get() = interlock.other(owner)

    /**
     * True while a command awaits its outcome, a read is still owed, or another owner holds the
     * interlock.
     */
    val blocked: Boolean
        get() = pending != null || requiredRead != null || other

    val holdsIntent: Boolean
        get() = blocked || draft != null

    fun review(command: NativePrivacyCommand) {
        nativePrivacyRequest(command)
        // check throws IllegalStateException if a draft, pending command or owed read already
        // exists, or if the interlock cannot be acquired.
        check(!holdsIntent && interlock.acquire(
            owner,
            "Original contact Privacy request",
        ))
        draft = command
    }

    fun discardDraft() {
        // A draft can be dropped only while nothing is pending, no read is owed and no work is
        // busy.
        check(pending == null && requiredRead == null && !busy)
        draft = null
        interlock.release(owner)
    }

    fun capture(command: NativePrivacyCommand) {
        nativePrivacyRequest(command)
        // The command passed in must equal the reviewed draft.
        check(!blocked && draft == command && interlock.acquire(
            owner,
            "Original contact Privacy request",
        ))
        pending = command
        evidence = null
        fresh = false
    }

    fun acknowledge(
        command: NativePrivacyCommand,
        receipt: NativePrivacyReceipt,
    ): Boolean {
        // A stale or unknown command returns false and changes nothing.
        if (pending != command) return false
        requiredRead = NativePrivacyReadNeed(
            command = command,
            receipt = receipt,
            epoch = ++epoch,
        )
        pending = null
        draft = null
        // Unlike rejectInitial and release, acknowledge also clears the draft and editor.
        editor = null
        evidence = null
        fresh = false
        return true
    }

    fun rejectInitial(command: NativePrivacyCommand) {
        // The draft and editor are kept here, and the owed read carries no receipt.
        if (pending == command) {
            requiredRead = NativePrivacyReadNeed(
                command = command,
                receipt = null,
                epoch = ++epoch,
            )
            pending = null
            evidence = null
            fresh = false
        }
    }

    fun release(command: NativePrivacyCommand, actual: NativePrivacySnapshot): Boolean {
        // Only succeeds when the snapshot matches the command's source, as judged by
        // matchesNativePrivacySource.
        if (pending != command || !matchesNativePrivacySource(command, actual)) return false
        requiredRead = NativePrivacyReadNeed(
            command = command,
            receipt = null,
            epoch = ++epoch,
        )
        pending = null
        draft = null
        evidence = null
        fresh = false
        return true
    }

    fun completeRead(
        need: NativePrivacyReadNeed?,
        actual: NativePrivacySnapshot,
    ): Boolean {
        // The need must be the current one, so a need from an earlier epoch fails, and nothing may
        // still be pending.
        if (
            need == null ||
            need != requiredRead ||
            pending != null ||
            !satisfiesNativePrivacyRead(need, actual)
        ) return false
        requiredRead = null
        evidence = null
        // While a draft remains it still holds intent, so the interlock is kept.
        if (draft == null) interlock.release(owner)
        return true
    }

    fun clearAccess() {
        accessGeneration += 1
        snapshots = emptyMap()
        evidence = null
        actorId = null
        role = null
        fresh = false
    }

    fun membership(
        response: ApiResponse,
        workspaceId: String,
        actor: String? = null,
    ): Pair<String, String>? {
        val parsed = nativePrivacyRole(response, workspaceId, actor)
        // A 401, 403 or 404 response, or a successful one whose body yields no role, wipes access.
        // For example, status 200 with parsed null clears access, and actorId and role end up
        // null.
        if (response.status in setOf(401, 403, 404) || (response.isSuccess && parsed == null)) {
            clearAccess()
        }
        actorId = parsed?.first
        role = parsed?.second
        return parsed
    }

    fun source(response: ApiResponse) {
        // Unlike membership, a 404 here leaves access untouched.
        if (response.status in setOf(401, 403)) clearAccess()
    }

    fun applySnapshot(actual: NativePrivacySnapshot) {
        // Keyed by contactId, so a newer snapshot for the same contact replaces the older one.
        snapshots = snapshots + (actual.contact.contactId to actual)
    }
}
