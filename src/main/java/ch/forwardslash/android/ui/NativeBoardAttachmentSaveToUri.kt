/*
 * Writes attachment bytes to a content URI and returns whether it succeeded.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.writeNativeBoardAttachment

internal class NativeBoardAttachmentSaveToUri(
    private val valid: () -> Boolean,
    private val uri: Uri,
    private val context: Context,
    private val bytes: ByteArray,
    private val save: NativeBoardAttachmentSave,
) {
    suspend operator fun invoke(): Boolean {
        // Any failed check, null stream or write error becomes false rather than a thrown
        // exception.
        return runCatching {
            check(valid())
            require(uri.scheme == "content")
            // Mode wt truncates old content, and use closes the stream even when the write fails.
            val output = requireNotNull(context.contentResolver.openOutputStream(uri, "wt"))
            output.use { stream -> writeNativeBoardAttachment(stream, bytes, save.file.size, valid) }
        }.isSuccess
    }
}
