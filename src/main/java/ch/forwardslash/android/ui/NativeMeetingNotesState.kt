/*
 * Holds the Compose state for two parallel command pipelines, meeting notes and meetings, plus
 * cached snapshots, proposals, tasks and the access identity they depend on. Each pipeline moves
 * through draft, then pending after capture, then a required read after acknowledge, rejectInitial
 * or release, and back to idle after the matching complete-read call. The blocked flag spans both
 * pipelines, so only one command of either kind can be in flight or awaiting its read at a time.
 * Every required read is stamped from the shared private epoch counter, and access changes bump
 * accessGeneration and wipe the cached per-meeting data.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.InboxTaskRecord
import ch.forwardslash.android.data.NativeMeetingCommand
import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingEvidence
import ch.forwardslash.android.data.NativeMeetingNotesCommand
import ch.forwardslash.android.data.NativeMeetingNotesDraft
import ch.forwardslash.android.data.NativeMeetingNotesEvidence
import ch.forwardslash.android.data.NativeMeetingNotesReadNeed
import ch.forwardslash.android.data.NativeMeetingNotesReceipt
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.NativeMeetingProposal
import ch.forwardslash.android.data.NativeMeetingReadNeed
import ch.forwardslash.android.data.NativeMeetingReceipt
import ch.forwardslash.android.data.isNativeMeetingEvidence
import ch.forwardslash.android.data.isNativeMeetingNotesEvidence
import ch.forwardslash.android.data.nativeMeetingNotesRequest
import ch.forwardslash.android.data.nativeMeetingRequest
import ch.forwardslash.android.data.savedViewMemberId

class NativeMeetingNotesState {
	var draft by mutableStateOf<NativeMeetingNotesCommand?>(null)
	var editDrafts by mutableStateOf(emptyMap<String, NativeMeetingNotesDraft>())
	var pending by mutableStateOf<NativeMeetingNotesCommand?>(null)
		private set
	var requiredRead by mutableStateOf<NativeMeetingNotesReadNeed?>(null)
		private set
	var evidence by mutableStateOf<NativeMeetingNotesEvidence?>(null)
	var snapshots by mutableStateOf(emptyMap<String, NativeMeetingNotesSnapshot>())
	var proposals by mutableStateOf(emptyMap<String, Pair<NativeMeetingNotesCommand, NativeMeetingProposal>>())
	var knownTasks by mutableStateOf(emptyMap<String, List<InboxTaskRecord>>())
	var meetingDraft by mutableStateOf<NativeMeetingCommand?>(null)
	var meetingEdits by mutableStateOf(emptyMap<String, NativeMeetingEditDraft>())
	var meetingOutcomes by mutableStateOf(emptyMap<String, NativeMeetingOutcomeDraft>())
	var meetingPending by mutableStateOf<NativeMeetingCommand?>(null)
		private set
	var meetingRequiredRead by mutableStateOf<NativeMeetingReadNeed?>(null)
		private set
	var meetingEvidence by mutableStateOf<NativeMeetingEvidence?>(null)
	var followUps by mutableStateOf(emptyMap<String, InboxTaskRecord>())
	var actorId by mutableStateOf<String?>(null)
	var authorized by mutableStateOf(false)
	var fresh by mutableStateOf(false)
	var busy by mutableStateOf(false)
	var loading by mutableStateOf(false)
	var visible by mutableStateOf(false)
	var generation by mutableStateOf(0L)
	var accessGeneration by mutableStateOf(0L)
		private set
	var error by mutableStateOf<String?>(null)
	var notice by mutableStateOf<String?>(null)
	/**
	 * Shared by both pipelines and only ever incremented, so every read need issued gets a
	 * distinct stamp.
	 */
	private var epoch = 0L

	/**
	 * True from capture until the matching complete-read call clears the required read.
	 */
	val blocked get() = pending != null || requiredRead != null || meetingPending != null || meetingRequiredRead != null
	val hasUnsent get() = draft != null || meetingDraft != null

	/**
	 * Requires both pipelines to be idle, no meeting draft, and no notes draft other than this
	 * same command, so a draft can only be resent as itself. The request builder runs before any
	 * field is set, so if it throws, the state is left unchanged.
	 */
	fun capture(command: NativeMeetingNotesCommand) {
		check(!blocked && meetingDraft == null && (draft == null || draft == command))
		nativeMeetingNotesRequest(command)
		pending = command; draft = command; evidence = null; fresh = false
	}

	/**
	 * Accepts only a receipt whose action matches the pending command. Otherwise it returns false
	 * and nothing changes.
	 */
	fun acknowledge(command: NativeMeetingNotesCommand, receipt: NativeMeetingNotesReceipt): Boolean =
		if (pending == command && receipt.action == command.action) {
			pending = null; draft = null; evidence = null; fresh = false
			// A save drops the local edit draft and any older proposal for the meeting. The
			// proposal line below runs afterwards, so a proposal returned with the save is kept.
			if (command.action == "save") { editDrafts -= command.source.meetingId; proposals -= command.source.meetingId }
			receipt.proposal?.let { proposals += command.source.meetingId to (command to it) }
			// Cached tasks are dropped here and refilled in completeRead from the read evidence.
			if (command.action == "tasks") knownTasks -= command.source.meetingId
			requiredRead = NativeMeetingNotesReadNeed(command, receipt, ++epoch); true
		} else false

	/**
	 * Clears pending but keeps the draft. Its read need has a null receipt.
	 */
	fun rejectInitial(command: NativeMeetingNotesCommand) {
		if (pending == command) { pending = null; evidence = null; fresh = false; requiredRead = NativeMeetingNotesReadNeed(command, null, ++epoch) }
	}

	/**
	 * Settles a pending command from observed evidence instead of a receipt. Unlike rejectInitial,
	 * it also clears the draft.
	 */
	fun release(command: NativeMeetingNotesCommand, actual: NativeMeetingNotesEvidence): Boolean =
		if (pending == command && isNativeMeetingNotesEvidence(command, actual)) {
			pending = null; draft = null; evidence = null; fresh = false
			requiredRead = NativeMeetingNotesReadNeed(command, null, ++epoch); true
		} else false

	/**
	 * The need must be the current one. A need held from before a later acknowledge, reject or
	 * release carries an older epoch.
	 */
	fun completeRead(need: NativeMeetingNotesReadNeed?, actual: NativeMeetingNotesEvidence): Boolean =
		if (need != null && need == requiredRead && pending == null && isNativeMeetingNotesEvidence(need.command, actual, need.receipt)) {
			// For a tasks receipt the evidence must carry tasks. requireNotNull throws otherwise,
			// leaving the read outstanding.
			if (need.receipt?.action == "tasks") knownTasks += need.command.source.meetingId to requireNotNull(actual.tasks).items
			requiredRead = null; evidence = null; true
		} else false

	/**
	 * Mirrors capture for meeting commands and refuses to start while a notes draft exists.
	 */
	fun captureMeeting(command: NativeMeetingCommand) {
		check(!blocked && draft == null && (meetingDraft == null || meetingDraft == command))
		nativeMeetingRequest(command)
		meetingPending = command; meetingDraft = command; meetingEvidence = null; fresh = false
	}

	fun acknowledgeMeeting(command: NativeMeetingCommand, receipt: NativeMeetingReceipt): Boolean =
		if (meetingPending == command && receipt.action == command.action) {
			meetingPending = null; meetingDraft = null; meetingEvidence = null; fresh = false
			// Any acknowledged meeting command discards the meeting's edit, outcome and follow-up
			// entries. completeMeetingRead may then store a fresh follow-up.
			meetingEdits -= command.source.meetingId; meetingOutcomes -= command.source.meetingId; followUps -= command.source.meetingId
			meetingRequiredRead = NativeMeetingReadNeed(command, receipt, ++epoch); true
		} else false

	fun rejectInitialMeeting(command: NativeMeetingCommand) {
		if (meetingPending == command) { meetingPending = null; meetingEvidence = null; fresh = false; meetingRequiredRead = NativeMeetingReadNeed(command, null, ++epoch) }
	}

	fun releaseMeeting(command: NativeMeetingCommand, actual: NativeMeetingEvidence): Boolean =
		if (meetingPending == command && isNativeMeetingEvidence(command, actual)) {
			meetingPending = null; meetingDraft = null; meetingEvidence = null; fresh = false
			meetingRequiredRead = NativeMeetingReadNeed(command, null, ++epoch); true
		} else false

	fun completeMeetingRead(need: NativeMeetingReadNeed?, actual: NativeMeetingEvidence): Boolean =
		if (need != null && need == meetingRequiredRead && meetingPending == null && isNativeMeetingEvidence(need.command, actual, need.receipt)) {
			// Only evidence that carries a task records a follow-up. Otherwise the entry stays
			// removed.
			actual.task?.let { followUps += need.command.source.meetingId to it }
			meetingRequiredRead = null; meetingEvidence = null; true
		} else false

	/**
	 * Resets identity and every cached per-meeting map, but leaves drafts, pending commands and
	 * required reads in place.
	 */
	fun clearAccess() { accessGeneration++; snapshots = emptyMap(); knownTasks = emptyMap(); proposals = emptyMap(); followUps = emptyMap(); actorId = null; authorized = false; fresh = false; evidence = null; meetingEvidence = null }

	fun membership(response: ApiResponse, workspaceId: String, originalActor: String? = null): String? {
		val actor = savedViewMemberId(response, workspaceId)
		// Access is cleared on 401, 403 or 404, or on a successful response that yields no member
		// or a different one. For example, originalActor "a" with actor "b" clears access and
		// returns null.
		if (response.status in setOf(401, 403, 404) || response.isSuccess && (actor == null || originalActor != null && actor != originalActor)) clearAccess()
		// Other failures, such as a 500, do not clear caches, but the returned actor still sets
		// authorized.
		return (if (actor == null || originalActor != null && actor != originalActor) null else actor).also { actorId = it; authorized = it != null }
	}

	fun source(response: ApiResponse, id: String) {
		// Lost authorization wipes everything. A 404 only forgets cached data for that one
		// meeting.
		if (response.status in setOf(401, 403)) { clearAccess(); return }
		if (response.status == 404) { snapshots -= id; knownTasks -= id; proposals -= id; followUps -= id }
	}

	/**
	 * A snapshot without a meeting removes the cached entry for its id instead of storing it.
	 */
	fun applySnapshot(actual: NativeMeetingNotesSnapshot) { snapshots = if (actual.meeting == null) snapshots - actual.meetingId else snapshots + (actual.meetingId to actual) }
}
