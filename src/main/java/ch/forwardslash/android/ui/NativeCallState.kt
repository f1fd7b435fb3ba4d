/*
 * Holds the Compose-observable state for native call commands. It enforces one command at a time,
 * and each command's outcome must be confirmed by a read before the next capture. capture marks a
 * command pending. acknowledge, rejectInitial or release then clear pending and set requiredRead
 * with a fresh epoch, and completeRead clears that need only when matching evidence arrives.
 * membership, source and detailRead fold API responses into access and detail state, and
 * clearAccess wipes that state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.NativeCallCreateDraft
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallReadNeed
import ch.forwardslash.android.data.NativeCallReceipt
import ch.forwardslash.android.data.NativeCallRow
import ch.forwardslash.android.data.isNativeCallEvidence
import ch.forwardslash.android.data.nativeCallRequest
import ch.forwardslash.android.data.parseNativeCallDetail
import ch.forwardslash.android.data.savedViewMemberId

class NativeCallState {
  /**
   * Incremented for every new read need, so two needs for the same command never compare equal and
   * completeRead rejects a stale one.
   */
  private var epoch = 0L

  // A command in flight or a read still owed blocks new captures.
  val blocked: Boolean
    get() = pending != null || requiredRead != null

  var draft by mutableStateOf<NativeCallCommand?>(null)

  var pending by mutableStateOf<NativeCallCommand?>(null)
    private set

  var requiredRead by mutableStateOf<NativeCallReadNeed?>(null)
    private set

  var evidence by mutableStateOf<NativeCallEvidence?>(null)

  var details by mutableStateOf<Map<String, NativeCallDetail>>(emptyMap())

  var rows by mutableStateOf<List<NativeCallRow>>(emptyList())

  var nextCursor by mutableStateOf<String?>(null)

  var createDraft by mutableStateOf(NativeCallCreateDraft())

  var query by mutableStateOf("")
  var direction by mutableStateOf("")
  var filterState by mutableStateOf("")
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

  fun capture(command: NativeCallCommand) {
    // Throws IllegalStateException when blocked or when a different draft is held. Because
    // nativeCallRequest runs before any assignment, a throw from it leaves nothing pending.
    check(!blocked && (draft == null || draft == command))
    nativeCallRequest(command)
    pending = command
    draft = command
    evidence = null
    fresh = false
  }

  fun acknowledge(command: NativeCallCommand, receipt: NativeCallReceipt): Boolean {
    if (pending != command) return false
    pending = null
    draft = null
    evidence = null
    fresh = false
    // Only a create resets the form and carries receipt.id into the read need, so the follow-up
    // read is checked against the new id.
    if (command.action == "create") createDraft = NativeCallCreateDraft()
    val id = if (command.action == "create") receipt.id else null
    requiredRead = NativeCallReadNeed(command, id, ++epoch)
    return true
  }

  fun rejectInitial(command: NativeCallCommand) {
    if (pending != command) return
    pending = null
    evidence = null
    fresh = false
    // Unlike acknowledge and release, the draft is kept here, so capture accepts the same command
    // again once the read completes.
    requiredRead = NativeCallReadNeed(command, null, ++epoch)
  }

  fun release(command: NativeCallCommand, actual: NativeCallEvidence): Boolean {
    if (pending != command || !isNativeCallEvidence(command, actual)) return false
    pending = null
    draft = null
    evidence = null
    fresh = false
    requiredRead = NativeCallReadNeed(command, null, ++epoch)
    return true
  }

  fun completeRead(need: NativeCallReadNeed?, actual: NativeCallEvidence): Boolean {
    // The need must be the exact current requiredRead, including its epoch, and no command may be
    // in flight.
    if (
      need == null ||
      need != requiredRead ||
      pending != null ||
      !isNativeCallEvidence(need.command, actual, need.id)
    ) return false
    requiredRead = null
    evidence = null
    return true
  }

  fun clearAccess() {
    // Only ever increases, counting each access wipe.
    accessGeneration++
    details = emptyMap()
    rows = emptyList()
    nextCursor = null
    actorId = null
    authorized = false
    fresh = false
    evidence = null
  }

  fun membership(response: ApiResponse, workspaceId: String, originalActor: String? = null): String? {
    val observed = savedViewMemberId(response, workspaceId)
    // Example: a success where observed is "a" but originalActor is "b" wipes access, and actor
    // becomes null. A 500 wipes nothing but still sets actorId from observed.
    if (response.status in setOf(401, 403, 404) || response.isSuccess && (observed == null || originalActor != null && observed != originalActor))
      clearAccess()
    val actor = observed?.takeUnless { originalActor != null && it != originalActor }
    actorId = actor
    authorized = actor != null
    return actor
  }

  fun source(response: ApiResponse) {
    if (response.status in setOf(401, 403)) clearAccess()
  }

  fun detailRead(response: ApiResponse, id: String): NativeCallDetail? {
    val parsed = parseNativeCallDetail(response, id)
    // A parsed detail is cached and a 404 evicts the id, while any other failure leaves the cached
    // entry untouched.
    if (parsed != null) details = details + (id to parsed) else if (response.status == 404) details = details - id
    return parsed
  }
}
