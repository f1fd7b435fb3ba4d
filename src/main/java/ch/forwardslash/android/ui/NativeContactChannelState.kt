/*
 * Tracks one screen's contact channel mutation through three holds: an editable draft, a sent
 * pending command, and a follow-up read that must observe the real source. Any hold takes the
 * shared interlock under a private owner token, so other states sharing that interlock see
 * themselves blocked. Calls run capture, then acknowledge, release or rejectInitial, and each of
 * those records a new read need. completeRead then finishes the cycle.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeContactChannelCommand
import ch.forwardslash.android.data.NativeContactChannelEditor
import ch.forwardslash.android.data.NativeContactChannelReadNeed
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.matchesNativeContactChannelSource
import ch.forwardslash.android.data.nativeContactChannelRequest
import ch.forwardslash.android.data.savedViewMemberId

class NativeContactChannelState(
    val interlock: NativeContactMutationInterlock = NativeContactMutationInterlock(),
) {
    /**
     * Reference-compared token identifying this instance to the interlock.
     */
    private val owner = Any()
    /**
     * Incremented for every new read need, so repeated needs for one command carry distinct
     * numbers.
     */
    private var epoch = 0L
    private var heldDraft by mutableStateOf<NativeContactChannelCommand?>(null)
    var editors by mutableStateOf<Map<String, NativeContactChannelEditor>>(emptyMap())

    // Holding a draft takes the shared interlock; it is let go once nothing is held or awaited.
    var draft: NativeContactChannelCommand?
        get() = heldDraft
        set(value) {
            if (value != null && !interlock.acquire(owner, "Original contact channel request")) {
                // Throws IllegalStateException when another owner holds the interlock, leaving the
                // draft unchanged.
                check(false)
            }
            heldDraft = value
            if (value == null && pending == null && requiredRead == null) {
                interlock.release(owner)
            }
        }
    var pending by mutableStateOf<NativeContactChannelCommand?>(null)
        private set
    var requiredRead by mutableStateOf<NativeContactChannelReadNeed?>(null)
        private set
    var evidence by mutableStateOf<NativeContactChannelSnapshot?>(null)
    var snapshots by mutableStateOf<Map<String, NativeContactChannelSnapshot>>(emptyMap())
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    var accessGeneration by mutableStateOf(0L)
        private set
    var actorId by mutableStateOf<String?>(null)
    var authorized by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    val other: Boolean get() = interlock.other(owner)
    val blocked: Boolean get() = pending != null || requiredRead != null || other
    val holdsIntent: Boolean get() = blocked || draft != null

    fun capture(command: NativeContactChannelCommand) {
        nativeContactChannelRequest(command)
        // Throws unless nothing blocks and any held draft is this same command; acquire succeeds
        // again for an owner that already holds the lock.
        check(!blocked && (draft == null || draft == command) && interlock.acquire(owner, "Original contact channel request"))
        pending = command
        draft = command
        // Evidence and freshness are reset because they were gathered before this send.
        evidence = null
        fresh = false
    }

    fun acknowledge(command: NativeContactChannelCommand): Boolean {
        if (pending != command) return false
        // The read need is recorded before pending and draft are cleared, so the draft setter sees
        // requiredRead set and keeps the interlock held; the reverse order would release it.
        requiredRead = NativeContactChannelReadNeed(command, ++epoch)
        pending = null
        draft = null
        evidence = null
        fresh = false
        // Editors for the mutated contact are dropped, while entries for other contacts stay.
        editors = editors.filterNot { (_, target) -> target.source.contactId == command.source.contactId }
        return true
    }

    /**
     * Keeps the draft, so after the read completes the lock stays held by it; a command that is
     * not pending is ignored.
     */
    fun rejectInitial(command: NativeContactChannelCommand) {
        if (pending == command) {
            pending = null
            evidence = null
            fresh = false
            requiredRead = NativeContactChannelReadNeed(command, ++epoch)
        }
    }

    fun release(command: NativeContactChannelCommand, actual: NativeContactChannelSnapshot): Boolean {
        // Only a snapshot matching the pending command's source ends the send; otherwise nothing
        // changes.
        if (pending != command || !matchesNativeContactChannelSource(command, actual)) return false
        requiredRead = NativeContactChannelReadNeed(command, ++epoch)
        pending = null
        draft = null
        evidence = null
        fresh = false
        return true
    }

    fun completeRead(need: NativeContactChannelReadNeed?, actual: NativeContactChannelSnapshot): Boolean {
        // The need must equal the current requiredRead and no send may be pending, so a read
        // started for an earlier need is refused.
        if (need == null || need != requiredRead || pending != null || !matchesNativeContactChannelSource(need.command, actual)) return false
        requiredRead = null
        evidence = null
        if (draft == null) interlock.release(owner)
        return true
    }

    fun clearAccess() {
        // Draft, pending and requiredRead are left alone, so clearing access never frees the
        // interlock.
        accessGeneration++
        snapshots = emptyMap()
        evidence = null
        actorId = null
        authorized = false
        fresh = false
    }

    fun membership(response: ApiResponse, workspaceId: String, originalActor: String? = null): String? {
        val actor = savedViewMemberId(response, workspaceId)
        // Example: with originalActor "a", a success naming member "b" clears access, leaves
        // actorId null and returns null; 401, 403 and 404 always clear.
        if (response.status in setOf(401, 403, 404) || response.isSuccess && (actor == null || originalActor != null && actor != originalActor)) clearAccess()
        actorId = actor?.takeIf { originalActor == null || it == originalActor }
        authorized = actorId != null
        return actorId
    }

    fun source(response: ApiResponse, contactId: String, actualRead: Boolean = false) {
        // Only 401 and 403 wipe all access; a 404 drops just this contact's snapshot, and only for
        // an actual read.
        if (response.status in setOf(401, 403)) clearAccess()
        else if (actualRead && response.status == 404) snapshots = snapshots - contactId
    }

    fun applySnapshot(actual: NativeContactChannelSnapshot) {
        // A snapshot reporting the contact as absent removes its cached entry instead of storing
        // it.
        snapshots = if (actual.exists) snapshots + (actual.contactId to actual) else snapshots - actual.contactId
    }
}
