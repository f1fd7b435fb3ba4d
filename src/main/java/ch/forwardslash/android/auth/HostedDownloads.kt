/*
 * Turns JSON messages from the page's download bridge into HostedDownloadMessage values, builds
 * the fetch request sent back to the page, and cleans MIME types and file names before saving.
 * Parsing rejects oversized, malformed or unknown messages with null rather than throwing. Name
 * and MIME fields arrive only length-capped, so normalizeDownloadMime and sanitizeDownloadName do
 * the cleaning.
 */
package ch.forwardslash.android.auth

import org.json.JSONObject

const val HOSTED_DOWNLOAD_BRIDGE = "fsNativeDownload"
/**
 * 50 MiB, that is 52,428,800 bytes.
 */
const val HOSTED_DOWNLOAD_MAX_BYTES = 50L * 1024L * 1024L

private const val MAX_CHUNK_CHARACTERS = 1024 * 1024
private val DOWNLOAD_ID = Regex("")
private val MIME = Regex("")

internal fun parseHostedDownloadMessage(raw: String?): HostedDownloadMessage? {
    // The extra 4096 characters leave room for the JSON fields around a full-size chunk, whose
    // data is capped separately below.
    if (raw == null || raw.length > MAX_CHUNK_CHARACTERS + 4096) return null
    // Malformed JSON becomes null here instead of an exception.
    val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    if (o.opt("") != 1) return null
    val type = o.opt("type") as? String ?: return null
    // A ready message carries no id, so it is returned before the id check.
    if (type == "ready") return HostedDownloadMessage.Ready
    val id = (o.opt("") as? String)?.takeIf { it matches DOWNLOAD_ID } ?: return null
    return when (type) {
        "begin" -> {
            // Any JSON number is accepted; toLong drops any fraction, so 10.9 becomes 10.
            val size = o.opt("size") as? Number ?: return null
            HostedDownloadMessage.Begin(
                id,
                (o.opt("name") as? String).orEmpty().take(1024),
                (o.opt("mime") as? String).orEmpty().take(256),
                size.toLong(),
            )
        }
        "chunk" -> {
            val index = o.opt("index") as? Number ?: return null
            val data = o.opt("data") as? String ?: return null
            if (data.length > MAX_CHUNK_CHARACTERS) return null
            HostedDownloadMessage.Chunk(id, index.toInt(), data)
        }
        "end" -> HostedDownloadMessage.End(id)
        "error" -> HostedDownloadMessage.Failed(
            id,
            (o.opt("reason") as? String).orEmpty().take(32),
        )
        else -> null
    }
}

/**
 * Throws IllegalArgumentException when the id fails the id pattern; a null name is sent as empty
 * and any name is cut to 255 characters.
 */
fun pageDownloadRequest(id: String, url: String, name: String?): String {
    require(id matches DOWNLOAD_ID)
    return JSONObject()
        .put("", 1)
        .put("type", "fetch")
        .put("", id)
        .put("url", url)
        .put("name", (name ?: "").take(255))
        .toString()
}

fun normalizeDownloadMime(raw: String?): String {
    // Drops parameters and case, so "Text/Plain; charset=utf-8" becomes "text/plain" before the
    // pattern check; anything failing the pattern falls back to application/octet-stream.
    val value = raw?.substringBefore(';')?.trim()?.lowercase().orEmpty()
    return if (value matches MIME) value else "application/octet-stream"
}

fun sanitizeDownloadName(
    raw: String?,
    mime: String,
    extensionFor: (String) -> String?,
): String {
    // Keeps only the last segment across both separator styles, so "a/b\\c.txt" becomes "c.txt".
    val leaf = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
    var value = leaf.filter { !it.isISOControl() && it !in "" }.trim().trim(*charArrayOf()).trim()
    // A name that is empty after cleaning becomes "download".
    if (value.isEmpty()) value = "download"
    // An extension is added only when the name has no dot and the callback's extension passes the
    // pattern.
    if ('.' !in value) extensionFor(mime)?.takeIf { it matches Regex("") }?.let { value = "$value.$it" }
    // Over-long names keep up to ten extension characters: a 130-character name ending ".pdf" gets
    // stemLength 120 - 4 = 116, giving 116 + 4 = 120 characters.
    if (value.length > 120) {
        val extension = value.substringAfterLast('.', "").take(10)
        val stemLength = 120 - if (extension.isEmpty()) 0 else extension.length + 1
        value = value.take(stemLength).trimEnd(*charArrayOf()) + if (extension.isEmpty()) "" else ".$extension"
    }
    return value
}
