/*
 * Uploads one board attachment to a granted S3 or Blob destination over a hand-built HTTPS/1.1
 * exchange. transferNativeBoardUpload picks a single PUT or a Blob multipart
 * create/upload/complete sequence, builds each step with nativeBoardUploadProviderRequest and
 * hands it to sendNativeBoardUploadProvider. That sender serializes the head with
 * nativeBoardUploadWire, opens a TLS socket under withNativeBoardUploadSocketWatchdog and parses
 * the reply with readNativeBoardUploadHttp. Liveness lambdas are rechecked between steps, so a
 * cancelled job or an expired grant ends the exchange with an exception.
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs [operation] while a watchdog closes the socket once `current` turns
 * false, even if the reader ignores interruption, then discards any success
 * that crossed the deadline.
 */
fun <T> withNativeBoardUploadSocketWatchdog(
  current: () -> Boolean,
  close: () -> Unit,
  operation: () -> T,
): T {
  // The operation may only start while current() is true; a false value throws
  // IllegalStateException before any thread is created.
  check(current())
  val stopped = AtomicBoolean()
  val closed = AtomicBoolean()
  val deadline =
    Executors.newSingleThreadScheduledExecutor { run ->
      Thread(run, "Board upload deadline").apply { isDaemon = true }
    }
  // Polls every 100 ms; the compareAndSet makes close run at most once, and a throwing current
  // counts as false.
  val watchdog = deadline.scheduleAtFixedRate({
    if (!stopped.get() && runCatching(current).getOrDefault(false) == false &&
        closed.compareAndSet(false, true)
    ) {
      runCatching(close)
    }
  }, 100, 100, TimeUnit.MILLISECONDS)

  return try {
    val result = operation()
    // A result counts only if the watchdog never closed the socket and current is still true;
    // otherwise it is thrown away as IllegalStateException.
    check(!closed.get() && current())
    result
  } finally {
    // Setting stopped first keeps a poll already running from closing the socket after the
    // operation has finished.
    stopped.set(true)
    watchdog.cancel(true)
    deadline.shutdownNow()
  }
}

/** Accepts a non-empty printable ASCII value of at most [max] characters. */
private fun uploadHeader(value: String, max: Int = 2048): String {
  require(value.length in 1..max && value.all { it.code in 32..126 })
  return value
}

/**
 * Percent-encodes the multipart key for a header, for example "a b(1).txt" becomes "a%20b(1).txt".
 */
private fun uploadKeyHeader(key: String): String =
  URLEncoder.encode(key, "UTF-8")
    .replace("+", "%20")
    // Spaces become %20 and !'()~ stay literal.
    .replace("%21", "!").replace("%27", "'").replace("%28", "(")
    .replace("%29", ")").replace("%7E", "~")

/**
 * Multipart steps go to the mpu path and single uploads to the base path, with the key carried as
 * the pathname query value.
 */
private fun blobUploadUri(key: String, multipart: Boolean): URI {
  val path = "https://vercel.com/api/blob/" + if (multipart) "mpu" else ""
  val pathname = URLEncoder.encode(key, "UTF-8")
  return URI("$path?pathname=$pathname")
}

/** Builds the provider request for one upload step; `action` selects the Blob multipart stage. */
fun nativeBoardUploadProviderRequest(
  command: NativeBoardUploadCommand,
  grant: NativeBoardUploadGrant,
  body: ByteArray,
  action: String? = null,
  uploadId: String? = null,
  providerKey: String? = null,
  partNumber: Int? = null,
): NativeBoardUploadProviderRequest {
  // Each request body is capped at 25 MiB, and the grant key must satisfy nativeBoardUploadKey for
  // this command.
  require(nativeBoardUploadKey(grant.key, command) && body.size <= 25 * 1024 * 1024)
  if (grant is NativeBoardUploadGrant.S3) {
    // S3 takes only one plain PUT, carrying the whole file with its declared content type.
    require(action == null && body.size.toLong() == command.metadata.size)
    return NativeBoardUploadProviderRequest(
      grant.uri,
      "PUT",
      mapOf("Content-Type" to command.metadata.contentType),
      body,
    )
  }
  require(grant is NativeBoardUploadGrant.Blob && action in setOf(null, "create", "upload", "complete"))
  // A LinkedHashMap keeps the headers in insertion order, so they are written in that order.
  val headers = linkedMapOf(
    "Authorization" to "Bearer ${uploadHeader(grant.token, 16_384)}",
    "x-vercel-blob-store-id" to uploadHeader(grant.store, 100),
    "x-api-version" to "12", "x-vercel-blob-access" to "private",
    "x-content-type" to command.metadata.contentType,
  )
  action?.let { headers["x-mpu-action"] = it }
  if (action == "upload" || action == "complete") {
    // Both later stages need the id and key that the create reply returned.
    headers["x-mpu-upload-id"] = uploadHeader(requireNotNull(uploadId), 1024)
    headers["x-mpu-key"] = uploadHeader(uploadKeyHeader(requireNotNull(providerKey)), 8192)
  }
  if (action == "upload") {
    // A part holds 1 to 8 MiB and its number must be 1 to 4.
    require(partNumber in 1..4 && body.isNotEmpty() && body.size <= 8 * 1024 * 1024)
    headers["x-mpu-part-number"] = partNumber.toString()
  }
  if (action == "complete") headers["Content-Type"] = "application/json"
  // Create carries no body, and a single PUT must hold exactly the declared file size.
  require(action != "create" || body.isEmpty())
  require(action != null || body.size.toLong() == command.metadata.size)
  return NativeBoardUploadProviderRequest(
    blobUploadUri(grant.key, action != null),
    if (action == null) "PUT" else "POST", headers, body,
  )
}

/** Serializes the request line and headers only for allowlisted hosts, paths and header names. */
fun nativeBoardUploadWire(request: NativeBoardUploadProviderRequest): ByteArray {
  val http = request.uri
  // Only https on the default port is accepted, with no user info and no fragment.
  require(http.scheme == "https" && http.port in setOf(-1, 443) && http.rawUserInfo == null &&
    http.rawFragment == null)
  val path = (http.rawPath + (http.rawQuery?.let { "?$it" } ?: ""))
  require(path.isNotEmpty() && path.all { it.code in 33..126 })
  val allowedHeaders = setOf("content-type", "authorization", "x-vercel-blob-store-id",
    "x-api-version", "x-vercel-blob-access", "x-content-type", "x-mpu-action",
    "x-mpu-upload-id", "x-mpu-key", "x-mpu-part-number")
  require(request.method in setOf("PUT", "POST"))
  // Header names that differ only in case, such as Content-Type and content-type, are rejected.
  require(request.headers.keys.map { it.lowercase() }.distinct().size == request.headers.size)
  // The pinned Blob host needs exactly one of its two paths; any other host must be S3.
  val pinned = http.host == "vercel.com" &&
    http.rawPath in setOf("/api/blob/", "/api/blob/mpu")
  if (!pinned) {
    // Matches hosts such as bucket.s3.eu-west-1.amazonaws.com; these requests must have a
    // non-empty query, use PUT and send only content-type.
    val s3 = Regex("""(?:[a-z0-9][a-z0-9.-]*\.)?s3(?:[.-][a-z0-9-]+)?\.amazonaws\.com""")
    require(s3.matches(http.host) && !http.rawQuery.isNullOrEmpty() &&
      request.method == "PUT" && request.headers.keys.all { it.equals("content-type", true) })
  }
  val headerBlock = request.headers.entries.joinToString("") { (key, value) ->
    require(key.lowercase() in allowedHeaders)
    "${key}: ${uploadHeader(value, 16_384)}\r\n"
  }
  // Connection: close makes the server end the response at EOF, which readNativeBoardUploadHttp
  // requires after the body.
  val wire = "${request.method} $path HTTP/1.1\r\nHost: ${http.host}\r\n" +
    "Accept: application/json\r\nAccept-Encoding: identity\r\n" +
    "Connection: close\r\nContent-Length: ${request.body.size}\r\n$headerBlock\r\n"
  return wire.toByteArray(Charsets.US_ASCII)
}

/**
 * Parses one HTTP/1.1 reply with hard limits. current guards every byte read; checkpoint runs
 * before each line and every 8192 body bytes.
 */
fun readNativeBoardUploadHttp(
  input: InputStream,
  current: () -> Boolean,
  checkpoint: () -> Boolean = current,
): NativeBoardUploadProviderReply {
  // Bytes of the status line, headers and chunk trailer read so far.
  var headerBytes = 0
  fun byte(): Int {
    check(current())
    return input.read()
  }
  // CR must be followed by LF and a bare LF fails the printable check. Counted lines share a 32
  // KiB budget, and no line may pass 8192 bytes.
  fun line(counted: Boolean = true): String {
    check(checkpoint())
    val line = ByteArrayOutputStream()
    while (true) {
      val value = byte()
      require(value >= 0)
      if (counted) require(++headerBytes <= 32_768)
      if (value == 13) {
        require(byte() == 10)
        if (counted) require(++headerBytes <= 32_768)
        return line.toString("US-ASCII")
      }
      require(value in 32..126 && line.size() < 8192)
      line.write(value)
    }
  }
  // Reads exactly count bytes; the buffer may never grow beyond 64 KiB.
  fun exact(buffer: ByteArrayOutputStream, count: Int) {
    require(count >= 0 && buffer.size() + count <= 65_536)
    repeat(count) {
      if (it % 8192 == 0) check(checkpoint())
      val value = byte()
      require(value >= 0)
      buffer.write(value)
    }
  }
  // Only 200, 201 and 204 pass; in "HTTP/1.1 201 Created" characters 9 to 11 give 201.
  val status = line().also { require(it.matches(Regex("HTTP/1\\.1 (200|201|204)(?: [ -~]*)?"))) }
    .substring(9, 12).toInt()
  val headers = linkedMapOf<String, String>()
  while (true) {
    val raw = line()
    if (raw.isEmpty()) break
    val separator = raw.indexOf(':')
    require(separator > 0 && raw.take(separator).matches(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")))
    val name = raw.take(separator).lowercase()
    // put returns non-null for a repeated name, so a header name sent twice is rejected.
    require(headers.put(name, raw.drop(separator + 1).trim(' ')) == null)
  }
  require(headers["content-encoding"] in setOf(null, "identity") && "trailer" !in headers)
  val length = headers["content-length"]?.let {
    require(it.matches(Regex("0|[1-9][0-9]*")))
    it.toLong()
  }
  val transfer = headers["transfer-encoding"]
  // Content-Length together with Transfer-Encoding is rejected, and the only coding allowed is
  // chunked.
  require(length == null || transfer == null)
  require(length == null || length <= 64 * 1024)
  require(transfer == null || transfer == "chunked")
  val responseBody = ByteArrayOutputStream()
  if (transfer == "chunked") {
    var finished = false
    for (index in 1..10_000) {
      // Chunk size lines are not counted against the header budget; the size is at most eight hex
      // digits and must fit in the 64 KiB left.
      val size = line(counted = false).also { require(it.matches(Regex("[0-9A-Fa-f]{1,8}"))) }.toLong(16)
      require(size <= 65_536 - responseBody.size())
      if (size == 0L) {
        // The zero chunk must be followed directly by the empty line, so trailers are rejected.
        require(line().isEmpty())
        finished = true
        break
      }
      exact(responseBody, size.toInt())
      require(byte() == 13 && byte() == 10)
    }
    require(finished)
  } else if (length == null) {
    // With no length, the body runs until EOF and is capped at 64 KiB.
    while (true) {
      if (responseBody.size() % 8192 == 0) check(checkpoint())
      when (val value = byte()) {
        -1 -> break
        else -> {
          require(responseBody.size() < 65_536)
          responseBody.write(value)
        }
      }
    }
    check(checkpoint())
    require(status != 204 || responseBody.size() == 0)
    return NativeBoardUploadProviderReply(status, responseBody.toByteArray())
  } else {
    exact(responseBody, length.toInt())
  }
  // After a framed body the server must close the stream, and a 204 reply must have no body.
  require(byte() == -1 && (status != 204 || responseBody.size() == 0))
  check(checkpoint())
  return NativeBoardUploadProviderReply(status, responseBody.toByteArray())
}

fun sendNativeBoardUploadProvider(
  request: NativeBoardUploadProviderRequest,
  current: () -> Boolean, onWillSend: () -> Boolean,
  resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
  checkpoint: () -> Boolean = current,
): NativeBoardUploadProviderReply {
  val wire = nativeBoardUploadWire(request)
  // The whole exchange is bounded at 120 seconds. active checks that time and current, and checked
  // also needs checkpoint.
  val deadline = System.nanoTime() + 120_000_000_000L
  val active = { current() && System.nanoTime() < deadline }
  val checked = { active() && checkpoint() }
  check(checked())
  val addresses = resolve(request.uri.host)
  // Every resolved address must pass publicNativeBoardAttachmentAddress, and the socket connects
  // to the first one.
  require(addresses.isNotEmpty() && addresses.all(::publicNativeBoardAttachmentAddress))
  check(checked())
  return Socket().use { raw ->
    withNativeBoardUploadSocketWatchdog(checked, raw::close) {
      raw.soTimeout = 20_000
      raw.connect(InetSocketAddress(addresses.first(), 443), 12_000)
      check(checked())
      // TLS is layered on the raw socket with autoClose, so a watchdog close of the raw socket
      // stops TLS reads as well.
      val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
      (factory.createSocket(raw, request.uri.host, 443, true) as SSLSocket).use { socket ->
        socket.soTimeout = 20_000
        // Allows only TLS 1.2 and 1.3, with HTTPS hostname checking and SNI for the request host.
        socket.enabledProtocols = socket.supportedProtocols
          .filter { it in setOf("TLSv1.2", "TLSv1.3") }.toTypedArray()
        socket.sslParameters = socket.sslParameters.also {
          it.endpointIdentificationAlgorithm = "HTTPS"
          it.serverNames = listOf(SNIHostName(request.uri.host))
        }
        check(checked())
        socket.startHandshake()
        check(checked())
        // onWillSend runs after the handshake and just before the first request byte is written.
        check(onWillSend())
        check(checked())
        socket.getOutputStream().write(wire)
        writeNativeBoardAttachment(socket.getOutputStream(), request.body, request.body.size.toLong(), checked)
        // The reader gets active for each byte, while the full checked runs at its checkpoints.
        readNativeBoardUploadHttp(socket.getInputStream(), active, checked)
      }
    }
  }
}

fun transferNativeBoardUpload(
  command: NativeBoardUploadCommand,
  grant: NativeBoardUploadGrant,
  bytes: ByteArray,
  current: () -> Boolean,
  beforeStage: () -> Boolean,
  onFirstSend: () -> Boolean,
  send: (
    NativeBoardUploadProviderRequest,
    () -> Boolean,
    () -> Boolean,
  ) -> NativeBoardUploadProviderReply = { request, active, marker ->
    sendNativeBoardUploadProvider(request, active, marker)
  },
): Boolean {
  // bytes must match the declared size, and it is checked again in every single PUT.
  require(bytes.size.toLong() == command.metadata.size)
  var submitted = false
  // The grant expiry applies on top of the caller's liveness check.
  val active = { current() && Instant.now() < grant.expires }
  // Calls onFirstSend once; after it succeeded only the grant must stay active.
  val firstSend = {
    if (submitted) active() else (active() && onFirstSend()).also { submitted = it }
  }
  fun request(
    body: ByteArray,
    action: String? = null, upload: String? = null, part: String? = null, number: Int? = null,
  ): NativeBoardUploadProviderReply {
    // active is checked on both sides of beforeStage, so a stage never starts after a wait that
    // outlived the grant.
    check(active())
    check(beforeStage())
    check(active())
    val reply = send(
      nativeBoardUploadProviderRequest(command, grant, body, action, upload, part, number),
      active, firstSend,
    )
    require(reply.status in setOf(200, 201, 204)); check(active())
    return reply
  }
  if (grant is NativeBoardUploadGrant.S3) {
    request(bytes)
    return true
  }
  // Files under 5 MiB use one PUT, and the reply must echo the grant key as pathname.
  if (bytes.size < 5 * 1024 * 1024) {
    require(request(bytes).json().get("pathname") == grant.key)
    return true
  }
  val created = request(ByteArray(0), "create").json()
  // The upload id must be header-safe before it is reused in later stage headers.
  val upload = uploadHeader(created.get("uploadId") as String, 1024)
  val key = created.get("key") as String
  require(key.length in 1..2048 && key.all { it.code >= 32 && it.code != 127 })
  val parts = JSONArray()
  var part = 1
  var offset = 0
  while (offset < bytes.size) {
    // Cuts 8 MiB parts, so a 12 MiB file gives part 1 of 8 MiB and part 2 of 4 MiB; part numbers
    // above 4 fail in nativeBoardUploadProviderRequest.
    val next = minOf(offset + 8 * 1024 * 1024, bytes.size)
    val chunk = bytes.copyOfRange(offset, next)
    try {
      val etag = request(chunk, "upload", upload, key, part)
        .json().get("etag") as String
      parts.put(JSONObject().put("partNumber", part).put("etag", uploadHeader(etag, 1024)))
    } finally {
      // Each copied part is zero-filled whether its upload succeeded or threw.
      chunk.fill(0)
    }
    offset = next
    part++
  }
  // The complete body lists every partNumber and etag in order, and the reply must name the grant
  // key.
  val completion = request(parts.toString().toByteArray(Charsets.UTF_8), "complete", upload, key)
    .json()
  require(completion.get("pathname") == grant.key)
  return true
}
