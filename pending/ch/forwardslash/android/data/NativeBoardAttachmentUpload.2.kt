/*
 * Runs one attachment pick end to end: it reads the file on the IO dispatcher, stages a command
 * and retains the bytes through the API, reporting the outcome as the parent's error text. One
 * validity lambda ties the run to its presenter, stamp, access, chooser ticket and session. It is
 * checked again after each suspension, so stale results never reach the UI.
 */
package ch.forwardslash.android.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardUploadChooser
import ch.forwardslash.android.data.captureNativeBoardUpload

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runNativeBoardAttachmentUpload(
    selected: Uri,
    ticket: NativeBoardUploadChooser,
    parent: NativeBoardAttachmentsState,
    state: NativeBoardAttachmentUploadState,
    stamp: Long,
    access: Long,
    presenter: String,
    session: () -> Boolean,
    mounted: () -> Boolean,
    chooserDelegate: MutableState<NativeBoardUploadChooser?>,
    context: Context,
    api: ForwardslashApi,
    uriDelegate: MutableState<Uri?>,
) {
    // The ref is declared outside the try so the finally block can zero the bytes after any
    // failure once the read has finished.
    val bytes = Ref.ObjectRef<ByteArray?>()
    try {
        val valid: () -> Boolean = {
            isCurrent(mounted, parent, presenter, stamp, access) && isChooserCurrent(parent, presenter, mounted, chooserDelegate, ticket) && session()
        }
        // Only content URIs pass; anything else throws into the catch and shows the generic
        // rejection.
        require(selected.scheme == ContentResolver.SCHEME_CONTENT)
        val metadata = withContext(Dispatchers.IO) { readNativeBoardAttachmentFile(valid, context, selected, bytes) }
        if (valid()) {
            val command = captureNativeBoardUpload(ticket.source, metadata)
            // A held intent or a refused stage skips retention with no message, and finally still
            // wipes the bytes.
            if (!parent.holdsIntent && state.stage(command)) {
                val captured = requireNotNull(bytes.element)
                val retained = withContext(Dispatchers.IO) { retainNativeBoardUpload(valid, api, command, captured) }
                // When retention fails, the staged command is discarded, and the message appears
                // only if the run is still valid.
                if (!retained) {
                    state.discard(command)
                    if (valid()) parent.setError("The file could not be retained under this original session. No reservation was sent.")
                } else if (valid()) {
                    parent.setError("Original file captured locally. Review it before reserving storage.")
                }
            }
        }
    } catch (e: Exception) {
        // Any exception lands here, including failed check and require calls. The message needs
        // only the operation to be current, not the chooser or the session.
        if (isCurrent(mounted, parent, presenter, stamp, access)) parent.setError("Choose one supported file with a valid name and at most 25 MiB. No reservation was sent.")
    } finally {
        // Wipe the captured file contents from memory
        bytes.element?.fill(0)
        parent.finishOperation(presenter, stamp, access, false)
        if (isCurrent(mounted, parent, presenter, stamp, access) && isChooserCurrent(parent, presenter, mounted, chooserDelegate, ticket)) {
            chooserDelegate.value = null
            uriDelegate.value = null
        }
    }
}
