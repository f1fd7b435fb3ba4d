/*
 * Checks page images and turns them into upload requests. readPageAssetFile reads a stream into a
 * PageAssetFile, and pageAssetMultipart wraps that file with its page id in a multipart/form-data
 * body. The two parsers check a stored JSON hold and the server's reply against each other. Every
 * check shares the same MIME table and byte limit.
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import org.json.JSONObject

internal const val PAGE_ASSET_MAX_BYTES = 512 * 1024

internal val PAGE_ASSET_MIMES =
    mapOf(
        "image/png" to "png",
        "image/jpeg" to "jpg",
        "image/webp" to "webp",
        "image/svg+xml" to "svg",
        "image/gif" to "gif",
    )

@Throws(IOException::class)
internal fun readPageAssetFile(
    stream: InputStream,
    mime: String,
): PageAssetFile {
    require(mime in PAGE_ASSET_MIMES) { "Choose a PNG, JPEG, WebP, SVG or GIF image." }
    // One byte past the limit, so an oversized image can be detected.
    val bytes = ByteArray(PAGE_ASSET_MAX_BYTES + 1)
    var count = 0
    // The loop stops when the buffer is full or the stream ends. A stream of 524,289 bytes fills
    // the whole buffer, so count reaches the limit plus one and the check below rejects it.
    while (count < bytes.size) {
        val read = stream.read(bytes, count, bytes.size - count)
        if (read < 0) break
        if (read == 0) {
            // A zero-length read falls back to a single-byte read to keep making progress.
            val byte = stream.read()
            if (byte < 0) break
            bytes[count] = byte.toByte()
            count += 1
            continue
        }
        count += read
    }
    require(count in 1..PAGE_ASSET_MAX_BYTES) { "Choose a nonempty image no larger than 512 KB." }
    return PageAssetFile(mime, bytes.copyOf(count))
}

@Throws(IOException::class)
internal fun pageAssetMultipart(
    pageId: String,
    file: PageAssetFile,
    boundary: String = "Forwardslash-${UUID.randomUUID()}",
): PageAssetMultipart {
    pagePath(pageId)
    require(
        file.mime in PAGE_ASSET_MIMES &&
            file.bytes.size in 1..PAGE_ASSET_MAX_BYTES &&
            boundary.matches(Regex("[A-Za-z0-9-]{16,80}"))
    )
    val body = ByteArrayOutputStream()
    fun text(value: String) = body.write(value.toByteArray(Charsets.UTF_8))
    text(
        "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"pageId\"\r\n\r\n" +
            "$pageId\r\n",
    )
    val extension = PAGE_ASSET_MIMES.getValue(file.mime)
    text(
        "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"page-image.$extension\"\r\n" +
            "Content-Type: ${file.mime}\r\n\r\n",
    )
    body.write(file.bytes)
    // The closing delimiter ends with two hyphens, which marks the end of the body.
    text("\r\n--$boundary--\r\n")
    return PageAssetMultipart("multipart/form-data; boundary=$boundary", body.toByteArray())
}

/**
 * Any thrown exception, including one for null json, makes the result null.
 */
internal fun parsePageAssetHold(json: String?): PageAssetHold? = runCatching {
    val fields = JSONObject(requireNotNull(json))
    val pageId = fields.opt("pageId") as? String
    checkNotNull(pageId) { "pageId" }
    pagePath(pageId)
    val mime = fields.opt("mime") as? String
    checkNotNull(mime) { "mime" }
    require(mime in PAGE_ASSET_MIMES)
    val number = fields.opt("bytes") as? Number
    checkNotNull(number) { "bytes" }
    val bytes = number.toInt()
    // Comparing as doubles rejects fractional values. For example, 1024.5 truncates to 1024 and
    // then fails the comparison.
    require(bytes in 1..PAGE_ASSET_MAX_BYTES && bytes.toDouble() == number.toDouble())
    val attemptId = fields.opt("attemptId") as? String
    checkNotNull(attemptId) { "attemptId" }
    // The round trip through UUID lowercases the text, so uppercase or otherwise noncanonical ids
    // fail.
    require(UUID.fromString(attemptId).toString() == attemptId)
    PageAssetHold(pageId, mime, bytes, attemptId)
}.getOrNull()

internal fun parsePageAssetReceipt(
    response: ApiResponse,
    hold: PageAssetHold,
): PageAssetReceipt? = runCatching {
    require(response.status in 200..299)
    // The hold is checked again through its JSON form, so an invalid hold produces no receipt.
    require(parsePageAssetHold(hold.toJson()) != null)
    val body = requireNotNull(response.body)
    val id = body.opt("id") as? String
    checkNotNull(id) { "id" }
    require(id.matches(Regex("pba_[0-9a-f]{20}")))
    val url = body.opt("url") as? String
    checkNotNull(url) { "url" }
    require(url == "/api/pages/assets/$id")
    val mime = body.opt("mime") as? String
    checkNotNull(mime) { "mime" }
    require(mime == hold.mime)
    val number = body.opt("bytes") as? Number
    checkNotNull(number) { "bytes" }
    // Comparing as doubles lets a reply of 2048.0 match a hold of 2048.
    require(number.toDouble() == hold.bytes.toDouble())
    PageAssetReceipt(id, url, mime, hold.bytes)
}.getOrNull()

/**
 * A null pending hold always gives false. Otherwise the pending and reviewed strings must match
 * exactly and must parse to a hold for this pageId.
 */
internal fun canReleasePageAssetHold(
    pendingJson: String?,
    reviewedJson: String?,
    pageId: String,
    enabled: Boolean,
    busy: Boolean,
): Boolean = enabled && !busy && pendingJson != null && pendingJson == reviewedJson &&
    parsePageAssetHold(pendingJson)?.pageId == pageId
