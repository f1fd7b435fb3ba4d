/*
 * Turns a server reply into a short-lived attachment URI with its expiry time, or returns null
 * when the reply fails any check.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant

internal class NativeBoardAttachmentCapability private constructor(
    internal val uri: URI,
    internal val expiresAt: Instant,
) {
    /**
     * Returns a fixed string, so neither the URI nor the expiry time shows up when the object is
     * printed.
     */
    override fun toString(): String {
        return "NativeBoardAttachmentCapability(private)"
    }

    companion object {
        /**
         * Any failed require, missing key, wrong cast or bad timestamp is caught by runCatching
         * and becomes null.
         */
        fun parse(
            response: ApiResponse,
            workspaceId: String,
            now: Instant = Instant.now(),
        ): NativeBoardAttachmentCapability? = runCatching {
            require(response.status == 200)
            require(response.body?.opt("ok") == true)
            val data = response.body!!.getJSONObject("data")
            val expiresAt = Instant.parse(data.get("expiresAt") as String)
            // The capability must still be valid and expire within the next 310 seconds.
            require(expiresAt > now)
            // With now at 12:00:00Z, an expiry of 12:05:10Z passes and an expiry of 12:05:11Z is
            // rejected.
            require(expiresAt <= now.plusSeconds(310))
            val uri = nativeBoardAttachmentProviderUri(data.get("url") as String, workspaceId)
            NativeBoardAttachmentCapability(uri, expiresAt)
        }.getOrNull()
    }
}
