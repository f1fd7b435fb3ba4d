/*
 * Holds Compose-observable state for one opportunity write at a time and for the read that must
 * follow it. capture marks a command as pending. acknowledge, rejectInitial or release then end
 * that write, and each one sets requiredRead with a fresh epoch. blocked stays true until
 * completeRead matches that exact need against evidence. The access fields are separate:
 * membership and source responses can wipe them through clearCurrentAccess, and detail reads merge
 * parsed records into the details map.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeOpportunityCommand
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReadNeed
import ch.forwardslash.android.data.NativeOpportunityReceipt
import ch.forwardslash.android.data.NativeOpportunityTarget
import ch.forwardslash.android.data.nativeOpportunityRequest
import ch.forwardslash.android.data.isNativeOpportunityEvidence
import ch.forwardslash.android.data.parseNativeOpportunityDetail
import ch.forwardslash.android.data.savedViewMemberId

/**
 * Observable state of a native opportunity write and the read that must follow it.
 */
class NativeOpportunityState {
    var draft by mutableStateOf<NativeOpportunityCommand?>(null)
    var pending by mutableStateOf<NativeOpportunityCommand?>(null)
        private set
    internal var requiredRead by mutableStateOf<NativeOpportunityReadNeed?>(null)
        private set
    internal var evidence by mutableStateOf<NativeOpportunityEvidence?>(null)
    var details by mutableStateOf<Map<String, NativeOpportunityDetail>>(emptyMap())
    /**
     * A new capture is refused while a write is unanswered or while its follow-up read is still
     * outstanding.
     */
    val blocked: Boolean get() = pending != null || requiredRead != null

    var targets by mutableStateOf<List<NativeOpportunityTarget>?>(null)
    var actorId by mutableStateOf<String?>(null)
    var authorized by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    /**
     * Counts access resets; only clearCurrentAccess changes it, and it only ever grows.
     */
    var accessGeneration by mutableStateOf(0L)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var receipt by mutableStateOf<NativeOpportunityReceipt?>(null)
    /**
     * Increases before every new read need is built and is passed into it, so each need carries a
     * distinct epoch.
     */
    private var readEpoch = 0L

    fun capture(command: NativeOpportunityCommand) {
        // Over an unfinished draft, only the same command may be captured again; anything else
        // throws IllegalStateException.
        check(!blocked && (draft == null || draft == command)) { "Review the original opportunity request before starting another change." }
        // Runs before any field changes, so if it throws the state is left as it was.
        nativeOpportunityRequest(command)
        pending = command
        draft = command
        evidence = null
        fresh = false
    }

    fun acknowledge(command: NativeOpportunityCommand, value: NativeOpportunityReceipt): Boolean {
        // A receipt for any command other than the pending one is ignored and reported as false.
        if (pending != command) return false
        pending = null
        draft = null
        receipt = value
        evidence = null
        fresh = false
        // Only a create receipt names the record the follow-up read must find.
        val baseline = if (command.action == "create") value.id else null
        readEpoch += 1
        // For example, an acknowledged create with receipt id x gives a need whose baseline is x,
        // while any other action gives null.
        requiredRead = NativeOpportunityReadNeed(command, baseline, readEpoch)
        return true
    }

    /** A rejected first write clears the pending command but keeps the draft and still requires a read. */
    fun rejectInitial(command: NativeOpportunityCommand) {
        // The draft stays, so capture will later accept only this same command again.
        if (pending != command) return
        pending = null
        evidence = null
        fresh = false
        readEpoch += 1
        requiredRead = NativeOpportunityReadNeed(command, null, readEpoch)
    }

    internal fun release(command: NativeOpportunityCommand, actual: NativeOpportunityEvidence): Boolean {
        // Release needs evidence that matches the pending command, and unlike rejectInitial it
        // also clears draft and receipt.
        if (pending != command || !isNativeOpportunityEvidence(command, actual)) return false
        pending = null; draft = null; evidence = null; fresh = false; receipt = null
        readEpoch += 1
        requiredRead = NativeOpportunityReadNeed(command, null, readEpoch)
        return true
    }

    /** Clears the required read only for the captured need; draft and receipt stay untouched. */
    internal fun completeRead(captured: NativeOpportunityReadNeed?, actual: NativeOpportunityEvidence): Boolean {
        // This fails when a newer need has replaced the caller's one, when a write is pending, or
        // when the evidence does not fit the command and receipt id.
        if (captured == null || captured != requiredRead || pending != null || !isNativeOpportunityEvidence(captured.command, actual, captured.receiptId)) return false
        requiredRead = null; evidence = null; return true
    }

    /**
     * Drops only what is tied to the current actor; draft, pending and requiredRead survive, so a
     * write in flight still owes its read.
     */
    fun clearCurrentAccess() { accessGeneration += 1; details = emptyMap(); targets = null; actorId = null; authorized = false; fresh = false; evidence = null; receipt = null }
    /** Malformed or mismatched owner proof fails closed exactly like a rejected membership response. */
    fun applyMembership(response: ApiResponse, workspaceId: String, expectedActor: String? = null): String? {
        val actual = savedViewMemberId(response, workspaceId)
        // A 401, 403 or 404 always resets access, and so does a success with no member id or with
        // a different id than expected.
        if (response.status in setOf(401, 403, 404) || response.isSuccess && (actual == null || expectedActor != null && actual != expectedActor)) clearCurrentAccess()
        // actorId is set from this response whatever its status, so a missing or mismatched id
        // leaves it null and authorized false.
        actorId = actual?.takeIf { expectedActor == null || it == expectedActor }; authorized = actorId != null
        return actorId
    }
    /** Source reads clear access only on authentication failures. */
    fun applySource(response: ApiResponse) { if (response.status in setOf(401, 403)) clearCurrentAccess() }
    fun applyDetailRead(response: ApiResponse, id: String): NativeOpportunityDetail? {
        val detail = parseNativeOpportunityDetail(response, id)
        // When parsing fails, a cached entry is removed only on 404, and other failures keep the
        // previous detail.
        if (detail == null) { if (response.status == 404) details = details - id; return null }
        // The map is replaced rather than mutated, so the state holder sees a new value.
        details = details + (id to detail); return detail
    }
}
