/*
 * Validates an attachment download URI, checks that the resolved addresses are public, and fetches
 * the bytes over TLS with a hand-built HTTP/1.1 GET and a strict response parser.
 * downloadNativeBoardAttachment drives the flow. It re-checks the caller's current() predicate, a
 * 60-second deadline and the capability's expiry between blocking steps, then resolves the host,
 * connects to the first address on port 443, sends nativeBoardAttachmentRequest and passes the
 * stream to readNativeBoardAttachmentHttp. The parser accepts only a 200 status with a body of
 * exactly expectedSize bytes. writeNativeBoardAttachment writes a byte array out in 8 KiB slices,
 * and every size is capped at 25 MiB.
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.min

/**
 * Validates the HTTPS provider URI and downloads attachments over bounded HTTP/1.1 responses with deadlines.
 */
internal fun nativeBoardAttachmentProviderUri(value: String, workspaceId: String): URI {
    // The return value is discarded; the call runs first so that workspaceId goes through
    // nativeBoardAttachmentId before the URI is parsed.
    nativeBoardAttachmentId(workspaceId)
    // At most 16384 characters, all printable ASCII with no space, so no whitespace or control
    // character reaches URI parsing.
    require(
        value.length in 1..16 * 1024 &&
            value.all { it.code > 0x20 && it.code < 0x7F }
    )
    val uri = URI(value)
    val host = requireNotNull(uri.host)
    // A port of -1 means none was written. Host labels must be 1 to 63 characters and must not
    // start or end with a hyphen.
    require(
        uri.scheme == "https" &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            uri.port in setOf(-1, 443) &&
            host == host.lowercase(Locale.ROOT) &&
            host.length <= 253 &&
            host.matches(Regex("")) &&
            host.split(*charArrayOf()).all { label ->
                label.length in 1..63 && !label.startsWith('-') && !label.endsWith('-')
            } &&
            (host.matches(Regex("""[a-z0-9-]+\.private\.blob\.vercel-storage\.com""")) || host.matches(Regex("")))
    )
    // rawPath is still percent-encoded, so the checks below see the encoded form.
    val rawPath = uri.rawPath.orEmpty()
    require(
        rawPath.isNotEmpty() &&
            rawPath.startsWith('/') &&
            rawPath.length <= 4096 &&
            "//" !in rawPath &&
            !rawPath.contains(Regex(""))
    )
    // Plus signs are removed before decoding so that URLDecoder does not turn them into spaces.
    val segments = URLDecoder.decode(rawPath.replace("+", ""), "UTF-8").split(*charArrayOf()).drop(1)
    // A '%' that survives one decode pass means the value was encoded twice, so it throws, just
    // like empty or dot segments, backslashes and control characters.
    require(
        segments.none { segment ->
            segment.isEmpty() || segment == "." || segment == ".." ||
                segment.any { it == '\\' || it == '%' || it.code < 0x20 || it.code == 0x7F }
        }
    )
    val workspaceIndex = segments.indexOf("")
    // The segment found by indexOf must sit at position 0 or 1, followed by exactly workspaceId
    // and one more segment; with index 1 the list has four entries.
    require(workspaceIndex in 0..1 && segments.size == workspaceIndex + 3 && segments[workspaceIndex + 1] == workspaceId)
    // A query is mandatory: a URI with no query, or an empty one, throws.
    require(!uri.rawQuery.isNullOrEmpty() && !uri.rawQuery.contains(Regex("")))
    return uri
}

internal fun publicNativeBoardAttachmentAddress(address: InetAddress): Boolean {
    if (
        address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress
    ) return false
    // Java bytes are signed, so masking maps -64 to 192 and makes comparisons like < 224 work.
    val bytes = address.address.map { it.toInt() and 0xFF }
    return when (address) {
        is Inet4Address -> {
            bytes[0] !in setOf(0, 10, 127) && bytes[0] < 224 &&
                !(bytes[0] == 100 && bytes[1] in 64..127) &&
                !(bytes[0] == 169 && bytes[1] == 254) &&
                !(bytes[0] == 172 && bytes[1] in 16..31) &&
                !(bytes[0] == 192 && (bytes[1] == 168 || bytes[1] == 0 || bytes[1] == 2 || (bytes[1] == 88 && bytes[2] == 99))) &&
                !(bytes[0] == 198 && (bytes[1] in 18..19 || (bytes[1] == 51 && bytes[2] == 100))) &&
                !(bytes[0] == 203 && bytes[1] == 0 && bytes[2] == 113)
        }
        is Inet6Address -> {
            bytes[0] in 32..63 && !(bytes[0] == 32 && bytes[1] == 1 && (bytes[2] in 0..1 || bytes[2] == 13 && bytes[3] == 184)) &&
                !(bytes[0] == 32 && bytes[1] == 2) && !(bytes[0] == 63 && bytes[1] == 255)
        }
        else -> false
    }
}

/**
 * Connection: close lets the reader treat end of stream as the end of the message.
 */
internal fun nativeBoardAttachmentRequest(uri: URI): ByteArray {
    val pathAndQuery = "${uri.rawPath}?${uri.rawQuery}"
    // Rejecting spaces and control characters means no CR or LF can split the request line.
    require(pathAndQuery.all { it.code > 0x20 && it.code < 0x7F })
    return (
        "GET $pathAndQuery HTTP/1.1\r\n" +
            "Host: ${uri.host}\r\n" +
            "Accept: application/octet-stream\r\n" +
            "Accept-Encoding: identity\r\n" +
            "Connection: close\r\n\r\n"
        ).toByteArray(Charsets.US_ASCII)
}

/**
 * current is polled by the reader during reads; checkpoint is checked once after the whole body is
 * read.
 */
internal fun readNativeBoardAttachmentHttp(
    input: InputStream,
    expectedSize: Long,
    current: () -> Boolean = { true },
    checkpoint: () -> Boolean = current,
): ByteArray {
    require(expectedSize in 0L..25L * 1024 * 1024)
    val reader = AttachmentHttpReader(input, current, checkpoint)
    val status = reader.line()
    // Redirects, errors and other protocol versions all throw here.
    require(status.matches(Regex("""HTTP/1\.1 200(?: [ -~]*)?""")))
    val fields = linkedMapOf<String, String>()
    while (true) {
        val line = reader.line()
        if (line.isEmpty()) break
        // A line starting with whitespace would continue the previous header, so it is refused.
        require(line.first() != ' ' && line.first() != '\t')
        val colon = line.indexOf(':').also { require(it > 0) }
        val name = line.substring(0, colon).also { require(it.matches(Regex(""))) }.lowercase(Locale.ROOT)
        // Names are compared after lowercasing, so Content-Length and content-length count as
        // duplicates.
        require(name !in fields)
        fields[name] = line.substring(colon + 1).trim(*charArrayOf())
    }
    require(fields["content-encoding"] == null || fields["content-encoding"] == "identity")
    val contentLengthText = fields["content-length"]
    val length = contentLengthText?.let {
        // Leading zeros are refused, so "007" throws while "0" is allowed.
        require(it.matches(Regex("""0|[1-9][0-9]*""")))
        it.toLong()
    }
    val transferEncoding = fields["transfer-encoding"]
    // Content-Length together with Transfer-Encoding throws, and chunked is the only transfer
    // encoding accepted.
    require((length == null || transferEncoding == null) && (transferEncoding == null || transferEncoding == "chunked"))
    // The starting capacity is capped, so an expected 10 MiB body starts with a 65536-byte buffer.
    val output = ByteArrayOutputStream(min(expectedSize, 64L * 1024).toInt())
    if (transferEncoding == "chunked") {
        var finished = false
        // The loop is bounded, so an endless stream of chunks cannot keep it running.
        for (chunks in 0 until 100_000) {
            val size = reader.line(16, false)
            require(size.matches(Regex("")))
            val chunkSize = size.toLong(16)
            // The running total is checked before copying: with 900 bytes received, a 200-byte
            // chunk against an expected 1000 throws.
            require(output.size() + chunkSize <= expectedSize)
            if (chunkSize == 0L) {
                // An empty line must follow the zero-size chunk, so any trailer line throws.
                require(reader.line(header = true).isEmpty())
                finished = true
                break
            }
            reader.copy(output, chunkSize)
            // Each chunk's data must be followed by CRLF.
            require(reader.byte() == '\r'.code && reader.byte() == '\n'.code)
        }
        // Too many chunks without a terminating zero-size chunk.
        check(finished)
    } else if (length != null) {
        // A declared length must equal expectedSize exactly.
        require(length == expectedSize)
        reader.copy(output, length)
    } else reader.copy(output, expectedSize)
    // The stream must be at end of input, so any bytes beyond the expected body throw.
    require(output.size().toLong() == expectedSize && reader.byte() == -1)
    check(checkpoint())
    return output.toByteArray()
}

/**
 * Checks current() before each 8192-byte slice and around flush, so a caller can stop a write
 * partway with an IllegalStateException.
 */
internal fun writeNativeBoardAttachment(
    output: OutputStream,
    bytes: ByteArray,
    expectedSize: Long,
    current: () -> Boolean,
) {
    require(bytes.size.toLong() == expectedSize && expectedSize in 0L..25L * 1024 * 1024)
    check(current())
    var offset = 0
    while (offset < bytes.size) {
        check(current())
        val size = min(8192, bytes.size - offset)
        output.write(bytes, offset, size)
        offset += size
    }
    check(current())
    output.flush()
    check(current())
}

internal fun downloadNativeBoardAttachment(
    capability: NativeBoardAttachmentCapability,
    expectedSize: Long,
    current: () -> Boolean,
    resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
    checkpoint: () -> Boolean = current,
): ByteArray {
    require(expectedSize in 0L..25L * 1024 * 1024)
    // nanoTime is monotonic, so this 60-second budget is unaffected by wall-clock changes, while
    // expiresAt is compared with wall-clock Instant.now().
    val deadline = System.nanoTime() + 60_000_000_000L
    val withinDeadline = {
        current() && System.nanoTime() < deadline && Instant.now() < capability.expiresAt
    }
    // Adds the caller's checkpoint on top of the deadline and expiry checks.
    val completionCheckpoint = {
        withinDeadline() && checkpoint()
    }
    check(completionCheckpoint())
    val addresses = resolve(capability.uri.host)
    // Every resolved address must be public, although only the first is connected to.
    require(addresses.isNotEmpty() && addresses.all(::publicNativeBoardAttachmentAddress))
    check(completionCheckpoint())
    Socket().use { socket ->
        socket.soTimeout = 20_000
        check(completionCheckpoint())
        socket.connect(InetSocketAddress(addresses.first(), 443), 12_000)
        check(completionCheckpoint())
        val tls = SSLSocketFactory.getDefault() as SSLSocketFactory
        // The TLS socket wraps the already-connected socket, and autoClose true makes closing it
        // close the plain socket as well.
        val secure = tls.createSocket(socket, capability.uri.host, 443, true) as SSLSocket
        secure.use {
            it.soTimeout = 20_000
            it.enabledProtocols = it.supportedProtocols.filter { protocol ->
                protocol in setOf("", "")
            }.toTypedArray()
            val parameters = it.sslParameters
            // HTTPS endpoint identification checks the certificate against the host, and SNI sends
            // the same name.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            parameters.serverNames = listOf(SNIHostName(capability.uri.host))
            it.sslParameters = parameters
            check(completionCheckpoint())
            it.startHandshake()
            check(completionCheckpoint())
            it.outputStream.write(nativeBoardAttachmentRequest(capability.uri))
            it.outputStream.flush()
            check(completionCheckpoint())
            // The parser polls withinDeadline during reads and checks completionCheckpoint once at
            // the end.
            return readNativeBoardAttachmentHttp(it.inputStream, expectedSize, withinDeadline, completionCheckpoint)
        }
    }
}
