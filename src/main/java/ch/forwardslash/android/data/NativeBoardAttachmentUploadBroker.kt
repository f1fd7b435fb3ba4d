/*
 * Holds one copy of each attachment's bytes and steps it through a reserve, transfer and confirm
 * upload sequence. Callers go in this order: capture, reserveDispatched, reserved,
 * transferMaterial, transferDispatched, transferFinished, beginConfirm, finishConfirm. Per-entry
 * flags reject calls that arrive out of order or repeat. Every lookup drops the entry once its
 * session check fails.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONObject

class NativeBoardAttachmentUploadBroker {
  private val active = mutableMapOf<String, Entry>()

  @Synchronized
  fun capture(command: NativeBoardUploadCommand, bytes: ByteArray, session: () -> Boolean): Boolean {
    nativeBoardUploadBody(command)
    // Capture is refused if the session is dead, the byte length differs from the metadata size,
    // or four uploads are already active.
    if (!session() || bytes.size.toLong() != command.metadata.size || active.size >= 4) return false
    // Each upload instance may only ever be captured once per process.
    synchronized(used) {
      // An instance ID stays in the used set even after forget, so it can never be captured again.
      // Once 65536 IDs are recorded, every later capture fails.
      if (command.instance in used || used.size >= CAP) return false
      used += command.instance
    }
    // The bytes are copied so that later changes by the caller cannot alter the stored bytes or
    // their checksum.
    val material = bytes.copyOf()
    active[command.instance] = Entry(
      command = command,
      bytes = material,
      checksum = nativeBoardUploadChecksum(material),
      session = session,
    )
    return true
  }

  @Synchronized
  private fun original(command: NativeBoardUploadCommand): Entry? {
    // The whole command must be equal, not just the instance ID. An ended session also zeroes and
    // removes the entry.
    val entry = active[command.instance]?.takeIf { it.command == command } ?: return null
    if (!entry.session()) {
      forget(command)
      return null
    }
    return entry
  }

  @Synchronized
  fun reserveDispatched(command: NativeBoardUploadCommand): Boolean {
    val entry = original(command) ?: return false
    if (entry.reserveSent) return false
    entry.reserveSent = true
    return true
  }

  @Synchronized
  fun reserved(command: NativeBoardUploadCommand, response: ApiResponse): Boolean {
    val entry = original(command) ?: return false
    if (!entry.reserveSent || entry.grant != null || entry.transferSent) return false
    val grant = parseNativeBoardUploadGrant(response, command) ?: return false
    entry.grant = grant
    entry.key = grant.key
    return true
  }

  @Synchronized
  fun transferMaterial(command: NativeBoardUploadCommand): Pair<NativeBoardUploadGrant, ByteArray>? {
    val entry = original(command) ?: return null
    val grant = entry.grant ?: return null
    // A grant counts as expired when the current time equals its expiry. A checksum mismatch means
    // the stored bytes have changed.
    if (
      entry.transferSent || entry.transferBusy || !Instant.now().isBefore(grant.expires) ||
      nativeBoardUploadChecksum(entry.bytes) != entry.checksum
    ) return null
    entry.transferBusy = true
    // transferBusy stays set until transferFinished, which blocks a second concurrent transfer.
    return grant to entry.bytes.copyOf()
  }

  @Synchronized
  fun transferDispatched(command: NativeBoardUploadCommand): Boolean {
    val entry = original(command) ?: return false
    if (!entry.transferBusy || entry.transferSent || entry.grant == null) return false
    entry.transferSent = true
    return true
  }

  @Synchronized
  fun transferFinished(command: NativeBoardUploadCommand) {
    active[command.instance]?.takeIf { it.command == command }?.also {
      it.transferBusy = false
      // The key is kept for the confirm step, while the bytes and grant are discarded.
      if (it.transferSent) { it.bytes.fill(0); it.grant = null }
    }
  }

  @Synchronized
  fun beginConfirm(command: NativeBoardUploadCommand): JSONObject? {
    val entry = original(command) ?: return null
    // finishConfirm clears confirmBusy, so a confirm can be retried afterwards.
    if (!entry.transferSent || entry.transferBusy || entry.confirmBusy) return null
    val body = nativeBoardUploadBody(command, entry.key ?: return null)
    entry.confirmBusy = true
    return body
  }

  @Synchronized
  fun finishConfirm(command: NativeBoardUploadCommand) {
    active[command.instance]?.takeIf { it.command == command }?.confirmBusy = false
  }

  @Synchronized
  fun current(command: NativeBoardUploadCommand): Boolean = original(command) != null

  @Synchronized
  fun forget(command: NativeBoardUploadCommand) {
    active.remove(command.instance)?.bytes?.fill(0)
  }

  @Synchronized
  fun eraseAll() {
    active.values.forEach { it.bytes.fill(0) }
    active.clear()
  }

  override fun toString(): String = "NativeBoardAttachmentUploadBroker(private)"

  private class Entry(
    val command: NativeBoardUploadCommand,
    val bytes: ByteArray,
    val checksum: String,
    val session: () -> Boolean,
  ) {
    var reserveSent: Boolean = false
    var grant: NativeBoardUploadGrant? = null
    var key: String? = null
    var transferSent: Boolean = false
    var transferBusy: Boolean = false
    var confirmBusy: Boolean = false
  }

  companion object {
    /**
     * The used set is shared by every broker instance and has its own lock.
     */
    private val used = mutableSetOf<String>()
    private const val CAP = 65536
  }
}
