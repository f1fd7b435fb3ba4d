/*
 * Bundles one request's fields; body and content type may be null, and ifUnmodifiedSince defaults
 * to null.
 */
package ch.forwardslash.android.data

data class NativeKeyedRequest(
    val origin: String,
    val method: String,
    val target: String,
    val key: String,
    val bytes: ByteArray?,
    val contentType: String?,
    val ifUnmodifiedSince: String? = null,
)
