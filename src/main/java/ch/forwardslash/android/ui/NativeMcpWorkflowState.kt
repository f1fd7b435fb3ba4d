/*
 * Holds observable Compose state for one MCP contact-channel command as it moves from draft to
 * pending to a required follow-up read. The contact mutation interlock is taken under a private
 * owner when a command is staged or captured, and is freed only by discard or a successful
 * completeRead. A separate access track (actor, authorization, verification) is reset through
 * clearAccess when membership or failure results call for it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.McpVerification
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpChannelCommand
import ch.forwardslash.android.data.NativeMcpFailure
import ch.forwardslash.android.data.NativeMcpReadNeed
import ch.forwardslash.android.data.matchesNativeContactChannelSource
import ch.forwardslash.android.data.savedViewMemberId

internal class NativeMcpWorkflowState(
  val interlock: NativeContactMutationInterlock = NativeContactMutationInterlock(),
) {
  /**
   * Private identity passed on every acquire, release and other call, so the interlock is always
   * consulted on this instance's behalf.
   */
  private val owner = Any()
  /**
   * Incremented before each new read need, so acknowledge and then release would produce needs
   * numbered 1 and then 2.
   */
  private var epoch = 0L
  var draft by mutableStateOf<NativeMcpChannelCommand?>(null)
    private set
  var pending by mutableStateOf<NativeMcpChannelCommand?>(null)
    private set
  var requiredRead by mutableStateOf<NativeMcpReadNeed?>(null)
    private set
  var evidence by mutableStateOf<NativeContactChannelSnapshot?>(null)
  var verification by mutableStateOf<McpVerification?>(null)
  var actorId by mutableStateOf<String?>(null)
  var generation by mutableStateOf(0L)
  var visible by mutableStateOf(false)
  var accessGeneration by mutableStateOf(0L)
    private set
  var authorized by mutableStateOf(false)
  var fresh by mutableStateOf(false)
  var busy by mutableStateOf(false)
  var loading by mutableStateOf(false)
  var error by mutableStateOf<String?>(null)
  var notice by mutableStateOf<String?>(null)
  val other: Boolean get() = interlock.other(owner)
  val held: Boolean get() = pending != null || requiredRead != null || draft != null
  /**
   * held counts a bare draft and blocked does not, but blocked adds a hold by another owner.
   */
  val blocked: Boolean get() = other || pending != null || requiredRead != null

  fun stage(command: NativeMcpChannelCommand) {
    // check throws IllegalStateException on failure, and && short-circuiting means acquire runs
    // only when the earlier conditions already pass.
    check(!blocked && draft == null && interlock.acquire(owner, "Original MCP Contact channel request"))
    draft = command
    evidence = null
  }

  /**
   * Only an unsent draft can be dropped: once a command is pending or a read is required, this
   * returns false and the interlock stays held.
   */
  fun discard(command: NativeMcpChannelCommand): Boolean {
    if (draft == command && pending == null && requiredRead == null) {
      draft = null
      evidence = null
      interlock.release(owner)
      return true
    }
    return false
  }

  fun capture(command: NativeMcpChannelCommand, recovering: Boolean) {
    // Recovery requires the same command still pending with a non-null key, while a first send
    // requires nothing pending and the staged draft equal to this command.
    check(!other && requiredRead == null && if (recovering) pending == command && command.key != null else pending == null && draft == command)
    check(interlock.acquire(owner, "Original MCP Contact channel request"))
    pending = command
    draft = command
    evidence = null
    fresh = false
  }

  fun acknowledge(command: NativeMcpChannelCommand): Boolean {
    if (pending != command) return false
    // The need is flagged true, and the interlock stays held until completeRead clears the need.
    requiredRead = NativeMcpReadNeed(command, ++epoch, true)
    pending = null
    draft = null
    evidence = null
    fresh = false
    return true
  }

  fun release(command: NativeMcpChannelCommand, actual: NativeContactChannelSnapshot): Boolean {
    // Succeeds only when the observed snapshot matches the command's channel source, and the need
    // is then flagged false.
    if (pending != command || !matchesNativeContactChannelSource(command.channel, actual)) return false
    requiredRead = NativeMcpReadNeed(command, ++epoch, false)
    pending = null
    draft = null
    evidence = null
    fresh = false
    return true
  }

  fun completeRead(need: NativeMcpReadNeed?, actual: NativeContactChannelSnapshot): Boolean {
    // A need must equal requiredRead exactly, so a stale need is rejected, and an acknowledged
    // need also requires that the snapshot exists.
    if (need == null || need != requiredRead || pending != null || !matchesNativeContactChannelSource(
        need.command.channel,
        actual,
      ) || (need.acknowledged && !actual.exists)
    ) {
      return false
    }
    requiredRead = null
    evidence = null
    interlock.release(owner)
    return true
  }

  fun clearAccess() {
    // Clears identity and verification only; draft, pending and requiredRead keep their values.
    accessGeneration += 1
    actorId = null
    authorized = false
    fresh = false
    verification = null
    evidence = null
  }

  fun membership(response: ApiResponse, workspaceId: String, originalActor: String? = null): String? {
    val observed = savedViewMemberId(response, workspaceId)
    // Access is reset on 401, 403 or 404, or on a success that shows no member id or an id
    // different from originalActor.
    if (response.status in setOf(401, 403, 404) || response.isSuccess && (
        observed == null || originalActor != null && originalActor != observed
      )
    ) {
      clearAccess()
    }
    // For example, with originalActor "a" and an observed "b", access is cleared and null is
    // returned.
    actorId = observed?.takeIf { originalActor == null || originalActor == it }
    authorized = actorId != null
    return actorId
  }

  fun failure(error: Throwable) {
    // Other errors only set the message and leave access as it is.
    if (error is NativeMcpFailure && (
        error.status in setOf(401, 403) || error.code in setOf(
          "MCP_CREDENTIAL_CHANGED",
          "MCP_SCOPE_CHANGED",
          "MCP_NO_KEY",
          "MCP_ACTOR_UNSUPPORTED",
        )
      )
    ) {
      clearAccess()
    }
    this.error = error.message
      ?: "The MCP request could not be confirmed. Its original outcome remains unknown."
  }
}
