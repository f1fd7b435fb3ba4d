/*
 * Tracks one attachment upload at a time through a string-named phase sequence, holding the shared
 * mutation interlock from staging until completion or discard. Each dispatch or result method
 * moves the phase forward only from its expected predecessor and only for the same staged command.
 * Every change bumps an epoch and clears evidence, so recordRead accepts a read begun with
 * beginRead only if nothing changed in between. After acknowledge or release, a matching read
 * clears the state and releases the interlock.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.NativeBoardAttachment
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardUploadCommand
import ch.forwardslash.android.data.NativeBoardUploadEvidence
import ch.forwardslash.android.data.NativeBoardUploadRead
import ch.forwardslash.android.data.matchesNativeBoardConversation
import ch.forwardslash.android.data.originalNativeBoardAttachments
import ch.forwardslash.android.data.satisfiesNativeBoardUploadAck

internal class NativeBoardAttachmentUploadState(private val interlock: NativeBoardMutationInterlock) {
    /**
     * Identity token passed to the interlock; acquire, release and other all use this same
     * instance.
     */
    private val owner = Any()

    var command by mutableStateOf<NativeBoardUploadCommand?>(null)
        private set
    var phase by mutableStateOf<String?>(null)
        private set
    var evidence by mutableStateOf<NativeBoardUploadEvidence?>(null)
        private set
    /**
     * Incremented by bump and clear; reads carry it so that stale ones can be detected.
     */
    private var epoch = 0L
    private var receipt: NativeBoardAttachment? = null
    private var needsRead = false
    private var released = false

    val held: Boolean
        get() = command != null
    val other: Boolean
        get() = interlock.other(owner)

    fun stage(original: NativeBoardUploadCommand): Boolean {
        // Fails if a command is already staged or the interlock refuses; nothing is changed on
        // failure.
        if (held || !interlock.acquire(owner, "Original file upload and affected read")) return false
        command = original
        phase = "captured"
        bump()
        receipt = null
        needsRead = false
        released = false
        return true
    }

    fun discard(original: NativeBoardUploadCommand): Boolean {
        if (command != original || phase != "captured") return false
        clear()
        return true
    }

    fun reserveDispatched(original: NativeBoardUploadCommand): Boolean = transition(original, setOf("captured"), "reserve-unknown")

    fun reserved(original: NativeBoardUploadCommand): Boolean = transition(original, setOf("reserve-unknown"), "reserved")

    fun transferDispatched(original: NativeBoardUploadCommand): Boolean = transition(original, setOf("reserved"), "transfer-unknown")

    fun transferred(original: NativeBoardUploadCommand): Boolean = transition(original, setOf("transfer-unknown"), "transferred")

    /**
     * Also accepted from transferred or from a repeated confirm-unknown, so a confirm can be sent
     * again.
     */
    fun confirmDispatched(original: NativeBoardUploadCommand): Boolean =
        transition(original, setOf("transfer-unknown", "transferred", "confirm-unknown"), "confirm-unknown")

    private fun transition(original: NativeBoardUploadCommand, from: Set<String>, to: String): Boolean {
        // Every forward step needs the same command, an allowed source phase and no pending read,
        // and the interlock must not report another owner.
        if (command != original || phase !in from || needsRead || other) return false
        phase = to
        bump()
        return true
    }

    fun acknowledge(original: NativeBoardUploadCommand, actual: NativeBoardAttachment): Boolean {
        if (command != original || phase != "confirm-unknown") return false
        receipt = actual
        needsRead = true
        released = false
        phase = "acknowledged"
        bump()
        return true
    }

    fun beginRead(): NativeBoardUploadRead = NativeBoardUploadRead(epoch)

    fun recordRead(read: NativeBoardUploadRead, actual: NativeBoardAttachmentsSnapshot): Boolean {
        val original = command ?: return false
        // Example: stage moves the epoch from 4 to 5 and beginRead returns 5. reserveDispatched
        // then bumps it to 6, so recording that read returns false.
        if (read.epoch != epoch || !matchesNativeBoardConversation(original.source.source, actual.source)) return false
        if (originalNativeBoardAttachments(original.source, actual) && actual.files == null) return false
        // Evidence is kept even when false is returned below, which lets release use it.
        evidence = NativeBoardUploadEvidence(original, actual, read)
        if (!needsRead) return false
        // A released upload completes on any matching read; otherwise the snapshot must satisfy
        // the acknowledged receipt.
        if (!released) {
            val expected = receipt ?: return false
            if (!satisfiesNativeBoardUploadAck(original, expected, actual)) return false
        }
        clear()
        return true
    }

    fun release(review: NativeBoardUploadEvidence): Boolean {
        // Only the most recently recorded evidence, for the current command and epoch, can be
        // released.
        if (evidence != review || command != review.command || review.read.epoch != epoch) return false
        needsRead = true
        released = true
        phase = "released-read-required"
        bump()
        return true
    }

    fun invalidatePresentation() {
        evidence = null
        bump()
    }

    private fun bump() {
        evidence = null
        epoch++
    }

    /**
     * The epoch bump here makes any read still in flight stale after completion or discard.
     */
    private fun clear() {
        command = null; phase = null; receipt = null; needsRead = false
        released = false; evidence = null; epoch++; interlock.release(owner)
    }
}
