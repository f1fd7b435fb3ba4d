/*
 * Local bookkeeping for keyed writes. A key names one exact request (method, target, bytes,
 * content type and precondition) for six days: while one send with a key is out, another send
 * with it is refused, and a send that reuses the key for a different request is refused, so a
 * replay after a failure carries the same key and the same bytes. dispatchNativeKeyedRequest runs
 * a send under these rules and refuses it, unsent, once the caller is no longer current.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/** The body a request sends, with its content type. */
class NativeHttpBody(val bytes: ByteArray, val contentType: String)

/** A JSON object is sent as UTF-8 JSON; a multipart form as its own bytes and type. */
internal fun captureNativeHttpBody(body: JSONObject?, multipart: PageAssetMultipart?): NativeHttpBody? = when {
    multipart != null -> NativeHttpBody(multipart.bytes.copyOf(), multipart.contentType)
    body != null -> NativeHttpBody(body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    else -> null
}

/** A keyed send refused locally, before anything went out. */
class NativeKeyedFailure(val code: String, val message: String) {
    fun response() = ApiResponse(409, null, code, message)
}

class NativeKeyedReplayLedger(private val now: () -> Long = System::currentTimeMillis) {
    private class Entry(val request: NativeKeyedRequest, var seen: Long, var sending: Boolean)

    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized
    internal fun begin(request: NativeKeyedRequest): NativeKeyedFailure? {
        val time = now()
        entries.values.removeAll { !it.sending && time - it.seen !in 0 until REPLAY_WINDOW_MS }
        val id = "${request.origin} ${request.key}"
        val entry = entries[id]
        if (entry != null && !sameRequest(entry.request, request)) {
            return NativeKeyedFailure("IDEMPOTENCY_KEY_REUSED", "This request key belongs to a different original request. Review the original before another change.")
        }
        if (entry?.sending == true) {
            return NativeKeyedFailure("IDEMPOTENCY_IN_PROGRESS", "The original request with this key is still running.")
        }
        entries.remove(id)
        entries[id] = Entry(request, time, true)
        return null
    }

    @Synchronized
    internal fun finish(request: NativeKeyedRequest) {
        entries["${request.origin} ${request.key}"]?.takeIf { it.request === request }?.let { it.sending = false; it.seen = now() }
    }

    private fun sameRequest(a: NativeKeyedRequest, b: NativeKeyedRequest) = a.method == b.method && a.target == b.target &&
        a.contentType == b.contentType && a.ifUnmodifiedSince == b.ifUnmodifiedSince &&
        (a.bytes ?: ByteArray(0)).contentEquals(b.bytes ?: ByteArray(0))

    private companion object {
        const val REPLAY_WINDOW_MS = 6L * 24 * 60 * 60 * 1000
    }
}

/** Runs execute under the ledger's rules for request (unkeyed when null), unless the caller is stale. */
internal fun <T> dispatchNativeKeyedRequest(
    request: NativeKeyedRequest?,
    ledger: NativeKeyedReplayLedger,
    isCurrent: () -> Boolean,
    execute: () -> T,
    mapTerminalFailure: (NativeKeyedFailure) -> T,
    onStaleExecution: () -> T,
): T {
    if (!isCurrent()) return onStaleExecution()
    if (request == null) return execute()
    ledger.begin(request)?.let { return mapTerminalFailure(it) }
    try {
        if (!isCurrent()) return onStaleExecution()
        return execute()
    } finally {
        ledger.finish(request)
    }
}
