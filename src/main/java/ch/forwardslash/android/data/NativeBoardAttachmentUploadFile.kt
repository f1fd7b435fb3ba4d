/*
 * Reads a picked content URI on the calling thread: provider name and size, then MIME type, then
 * the whole stream into memory. The bytes leave through the ref, not the return value, so the
 * caller can wipe them even when this throws.
 */
package ch.forwardslash.android.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import ch.forwardslash.android.data.NativeBoardUploadMetadata
import ch.forwardslash.android.data.nativeBoardUploadMetadata
import ch.forwardslash.android.data.readNativeBoardUploadBytes

import kotlin.jvm.internal.Ref

internal fun readNativeBoardAttachmentFile(
    valid: () -> Boolean,
    context: Context,
    selected: Uri,
    bytes: Ref.ObjectRef<ByteArray?>,
): NativeBoardUploadMetadata {
    // The check runs again before the type lookup, so a stale selection stops with
    // IllegalStateException before more provider I/O.
    check(valid())
    var displayName: String? = null
    var declaredSize: Long? = null
    context.contentResolver.query(
        selected,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                displayName = cursor.getString(nameIndex)
            }
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                // A negative reported size becomes null, so the reader gets no size hint.
                declaredSize = cursor.getLong(sizeIndex).takeIf { it >= 0L }
            }
        }
    }
    check(valid())
    val mediaType = context.contentResolver.getType(selected) ?: error("No supported type")
    val captured = requireNotNull(context.contentResolver.openInputStream(selected)).use { input ->
        readNativeBoardUploadBytes(input, declaredSize, valid)
    }
    // The bytes are stored before the display-name check, so if that check fails the bytes are
    // still there for the caller to wipe.
    bytes.element = captured
    return nativeBoardUploadMetadata(requireNotNull(displayName), mediaType, captured.size.toLong())
}
