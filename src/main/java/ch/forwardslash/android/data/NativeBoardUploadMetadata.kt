/*
 * Filename, content type and byte size describing one upload.
 */
package ch.forwardslash.android.data

data class NativeBoardUploadMetadata(
    val filename: String,
    val contentType: String,
    val size: Long
)
