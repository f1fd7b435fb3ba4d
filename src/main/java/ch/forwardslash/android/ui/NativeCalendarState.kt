package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeCalendarCommand
import ch.forwardslash.android.data.NativeCalendarDetail
import ch.forwardslash.android.data.NativeCalendarDraft
import ch.forwardslash.android.data.NativeCalendarEvidence
import ch.forwardslash.android.data.NativeCalendarReadNeed
import ch.forwardslash.android.data.NativeCalendarReceipt
import ch.forwardslash.android.data.NativeCalendarWindow
import ch.forwardslash.android.data.isNativeCalendarEvidence
import ch.forwardslash.android.data.nativeCalendarRequest
import ch.forwardslash.android.data.parseNativeCalendarDetail
import ch.forwardslash.android.data.savedViewMemberId
import java.time.Instant

/**
 * Gates calendar writes so only one command is in flight: capture sets pending, then acknowledge,
 * rejectInitial or release clears it and posts a required read, and completeRead clears that read
 * before the next capture is allowed.
 */
class NativeCalendarState {
    /**
     * Incremented for each new read need so a later need for the same command and id carries a
     * different count.
     */
    private var epoch = 0L
    private val now = Instant.now()
    /**
     * Both bounds are fixed when the object is built: one day before to sixty days after that
     * instant.
     */
    val from = now.minusSeconds(86_400L).toString() //86400: 24 * 60 * 60 seconds
    val to = now.plusSeconds(60L * 86_400L).toString() //86400: 24 * 60 * 60 seconds
    var createDraft by mutableStateOf<NativeCalendarDraft?>(null)
    var draft by mutableStateOf<NativeCalendarCommand?>(null)
    var pending by mutableStateOf<NativeCalendarCommand?>(null);private set
    var requiredRead by mutableStateOf<NativeCalendarReadNeed?>(null);private set
    var evidence by mutableStateOf<NativeCalendarEvidence?>(null)
    var window by mutableStateOf<NativeCalendarWindow?>(null)
    var details by mutableStateOf(mapOf<String, NativeCalendarDetail>())
    var selectedId by mutableStateOf<String?>(null)
    var actorId by mutableStateOf<String?>(null)
    var authorized by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    var accessGeneration by mutableStateOf(0L);private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * True from capture until the required read is completed, so no second command can start in
     * between.
     */
    val blocked get() = pending != null || requiredRead != null

    fun capture(command: NativeCalendarCommand) {
        // Re-capturing the same draft is allowed; a different draft, or any capture while blocked,
        // throws IllegalStateException before any state changes.
        if (blocked || draft != null && draft != command) error("Check failed.")
        nativeCalendarRequest(command)
        pending = command
        draft = command
        evidence = null
        fresh = false
    }

    fun acknowledge(command: NativeCalendarCommand, receipt: NativeCalendarReceipt): Boolean {
        if (pending != command) return false
        pending = null
        draft = null
        evidence = null
        fresh = false
        // Only a create selects the new item and asks the read to find the receipt's id; edits and
        // deletes read with a null id.
        if (command.action == "create") { createDraft = null; selectedId = receipt.id }
        requiredRead = NativeCalendarReadNeed(command, if (command.action == "create") receipt.id else null, ++epoch)
        return true
    }

    /**
     * Unlike acknowledge and release, the draft is kept here; a command that is no longer pending
     * is ignored.
     */
    fun rejectInitial(command: NativeCalendarCommand) {
        if (pending == command) {
            pending = null
            evidence = null
            fresh = false
            requiredRead = NativeCalendarReadNeed(command, null, ++epoch)
        }
    }

    fun release(command: NativeCalendarCommand, actual: NativeCalendarEvidence): Boolean {
        // Succeeds only when the observed evidence matches the pending command.
        if (pending != command || !isNativeCalendarEvidence(command, actual)) return false
        pending = null
        draft = null
        evidence = null
        fresh = false
        requiredRead = NativeCalendarReadNeed(command, null, ++epoch)
        return true
    }

    fun completeRead(need: NativeCalendarReadNeed?, actual: NativeCalendarEvidence): Boolean {
        // Accepts only the current need object and only when nothing is pending; fresh is left as
        // it was.
        if (need == null || need != requiredRead || pending != null) return false
        if (!isNativeCalendarEvidence(need.command, actual, need.id)) return false
        requiredRead = null
        evidence = null
        return true
    }

    fun clearAccess() {
        // Bumping this lets holders of an older value notice that access was reset.
        accessGeneration++
        window = null
        details = emptyMap()
        actorId = null
        authorized = false
        fresh = false
        evidence = null
    }

    fun membership(response: ApiResponse, workspaceId: String, originalActor: String? = null): String? {
        val actual = savedViewMemberId(response, workspaceId)
        // Clears on 401, 403 or 404, or on success with no member or with a member other than
        // originalActor; for example originalActor "a" and actual "b" clear access and return
        // null.
        if (response.status in setOf(401, 403, 404) || (response.isSuccess && (actual == null || originalActor != null && actual != originalActor))) clearAccess()
        actorId = actual?.takeIf { originalActor == null || it == originalActor }
        authorized = actorId != null
        return actorId
    }

    fun source(response: ApiResponse) {
        // Only 401 and 403 reset access here; 404 leaves it untouched.
        if (response.status in setOf(401, 403)) clearAccess()
    }

    fun detailRead(response: ApiResponse, id: String): NativeCalendarDetail? {
        val parsed = parseNativeCalendarDetail(response, id)
        // A parsed detail replaces the cached entry, a 404 removes it, and any other failure keeps
        // the cached entry.
        if (parsed != null) details = details + (id to parsed) else if (response.status == 404) details = details - id
        return parsed
    }
}
