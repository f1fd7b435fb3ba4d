/*
 * Describes an upload grant with a key and expiry, either Blob (token and store) or S3 (URI).
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant

sealed class NativeBoardUploadGrant(
    val key: String,
    val expires: Instant
) {
    class Blob(
        key: String,
        expires: Instant,
        val token: String,
        val store: String
    ) : NativeBoardUploadGrant(key, expires)

    class S3(
        key: String,
        expires: Instant,
        val uri: URI
    ) : NativeBoardUploadGrant(key, expires)

    /**
     * Final, so neither subclass can override it and print its token, store or URI.
     */
    final override fun toString(): String = "NativeBoardUploadGrant(private)"
}
