/*
 * Holds a provider reply's status and raw body bytes, and hides both from toString.
 */
package ch.forwardslash.android.data

import org.json.JSONObject
import kotlin.text.Charsets

class NativeBoardUploadProviderReply(
    val status: Int,
    val body: ByteArray
) {
    fun json(): JSONObject {
        // An empty body throws IllegalArgumentException before any JSON parsing.
        require(body.isNotEmpty())
        return JSONObject(String(body, Charsets.UTF_8))
    }

    override fun toString(): String = "NativeBoardUploadProviderReply(private)"
}
