/*
 * Holds the URI, method, headers and body of a provider request; printing it shows none of them.
 */
package ch.forwardslash.android.data

import java.net.URI

class NativeBoardUploadProviderRequest(
    val uri: URI,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    override fun toString(): String = "NativeBoardUploadProviderRequest(private)"
}
