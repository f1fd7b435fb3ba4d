/*
 * Checks and validates attachment uploads to a Board task before, during and after the upload.
 * captureNativeBoardUpload freezes a writable Board snapshot and normalized metadata into a
 * command, and nativeBoardUploadBody revalidates that command every time it builds a request.
 * nativeBoardUploadAccess re-reads profile, board and file register, and polls `current` after
 * each read so that a session change wins over any read result. Server replies (grant, phase,
 * receipt) are parsed to null or false on any mismatch with the command rather than throwing. The
 * byte limit 26_214_400 (25 × 1024 × 1024) is shared by the metadata check and the stream reader.
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * A content type must match an entry exactly after nativeBoardUploadMetadata strips parameters,
 * trims and lowercases it.
 */
internal val NATIVE_BOARD_UPLOAD_TYPES = setOf(
    "image/png", "image/jpeg", "image/gif", "", "image/svg+xml",
    "application/pdf", "text/plain", "text/csv", "text/markdown", "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/zip",
)
/**
 * Status 0 response returned whenever `current` reports the request is stale, so callers never act
 * on a read that straddled a session change.
 */
private fun nativeBoardUploadAccessRetired() = ApiResponse(
    0, null, "SESSION_CHANGED",
    "Your account or workspace changed while this request was running. Reload this view before continuing.",
)

/**
 * Returns null when every check passes, otherwise the response to show. `current` is checked after
 * each read, so a session change during a read is reported instead of that read's own outcome.
 */
internal fun nativeBoardUploadAccess(
    command: NativeBoardUploadCommand,
    initial: Boolean,
    writable: Boolean,
    current: () -> Boolean,
    readProfile: () -> ApiResponse,
    readBoard: () -> ApiResponse,
    readFiles: (String, Int) -> ApiResponse,
): ApiResponse? {
    if (!current()) return nativeBoardUploadAccessRetired()
    val profile = readProfile()
    if (!current()) return nativeBoardUploadAccessRetired()
    if (!profile.isSuccess) return profile
    // The profile must confirm authority for the workspace and actor captured in the command;
    // otherwise the result is 403.
    val authority = nativeBoardAttachmentAuthority(
        profile, command.source.source.workspaceId, command.source.source.actorId,
    ) ?: return ApiResponse(
        403, null, "ORIGINAL_AUTHORITY_UNCONFIRMED",
        "Original workspace access could not be confirmed.",
    )
    // A local function lets the initial path read the board twice with the same authority and
    // command.
    fun actual() = nativeBoardUploadAccessActual(readBoard, authority, command)
    val (board, snapshot) = actual()
    if (!current()) return nativeBoardUploadAccessRetired()
    if (!board.isSuccess) return board
    if (snapshot == null || !originalNativeBoardConversation(command.source.source, snapshot)) {
        return ApiResponse(
            409, null, "ORIGINAL_TASK_CHANGED",
            "The original Board or task creation is unavailable or replaced.",
        )
    }
    // canWrite must be exactly true, so a null or absent board fails as not writable, and an
    // archived board is rejected too.
    if (writable && (snapshot.board?.canWrite != true || snapshot.board.archivedAt != null)) {
        return ApiResponse(403, null, "BOARD_WRITE_UNAVAILABLE", "The original Board is not currently writable.")
    }
    // Example: if a file was added after the user reviewed the source, the register parsed here
    // differs from command.source and the result is 409 REVIEWED_SOURCE_CHANGED.
    if (initial) {
        // Read the file register, then re-read the board to confirm the reviewed source is unchanged.
        val files = readFiles(requireNotNull(snapshot.board).publicId, snapshot.seq)
        if (!current()) return nativeBoardUploadAccessRetired()
        if (!files.isSuccess) return files
        val registered = parseNativeBoardAttachments(files)
            ?: return ApiResponse(0, null, "SOURCE_UNCONFIRMED", "The complete original file register could not be confirmed.")
        val (reviewed, reservedSnapshot) = actual()
        if (!current()) return nativeBoardUploadAccessRetired()
        if (!reviewed.isSuccess) return reviewed
        if (reservedSnapshot == null || !sameNativeBoardAttachments(
                command.source, NativeBoardAttachmentsSnapshot(reservedSnapshot, registered),
            )
        ) {
            return ApiResponse(
                409, null, "REVIEWED_SOURCE_CHANGED",
                "The reviewed Board, task or file register changed. The reservation was not sent.",
            )
        }
    }
    if (!current()) return nativeBoardUploadAccessRetired()
    return null
}

/**
 * Returns the raw response even when parsing fails, so the caller can relay a non-success status;
 * the snapshot is null when it does not parse for this authority, board and seq.
 */
private fun nativeBoardUploadAccessActual(
    readBoard: () -> ApiResponse, authority: NativeBoardAttachmentAuthority,
    command: NativeBoardUploadCommand,
): Pair<ApiResponse, NativeBoardTaskSnapshot?> {
    val response = readBoard()
    return response to parseNativeBoardTaskSnapshot(
        response, authority.workspaceId, authority.actorId,
        command.source.source.boardId, command.source.source.seq,
    )
}

/**
 * Example: "C:\dir\a.txt" becomes "a.txt". Repeating the pass lets normalization act on text
 * produced by an earlier replacement.
 */
internal fun nativeBoardUploadFilename(raw: String): String {
    // Keep only the last path segment, then clean it in three passes.
    var value = raw.replace('\\', '/').substringAfterLast('/')
    repeat(3) {
        value = Normalizer.normalize(value, Normalizer.Form.NFKC)
            .replace("".toRegex(), "")
            .replace("".toRegex(), "_")
            .replace("".toRegex(), " ")
            .trim()
            .take(180)
        // take(180) can split a surrogate pair. Example: 179 chars plus a two-char emoji leaves a
        // lone high surrogate, which is dropped to give 179 chars.
        if (value.lastOrNull()?.isHighSurrogate() == true) value = value.dropLast(1)
    }
    // Throws IllegalArgumentException for an empty name, "." or "..", or an unpaired surrogate
    // anywhere, which codePoints reports as a value in 0xD800..0xDFFF.
    require(value.isNotEmpty() && value.length <= 180 && value != "." && value != ".." &&
        value.codePoints().allMatch { it !in 0xD800..0xDFFF })
    return value
}

internal fun nativeBoardUploadMetadata(filename: String, contentType: String, size: Long): NativeBoardUploadMetadata {
    // The range is inclusive, so empty files are accepted. Example: "Image/PNG; charset=x"
    // normalizes to "image/png".
    require(size in 0..26_214_400)
    val type = contentType.substringBefore(';').trim().lowercase()
    require(type in NATIVE_BOARD_UPLOAD_TYPES)
    return NativeBoardUploadMetadata(nativeBoardUploadFilename(filename), type, size)
}

/**
 * Reads to end of stream while `current` holds. A declared size, when given, must equal the bytes
 * actually read.
 */
internal fun readNativeBoardUploadBytes(input: InputStream, declaredSize: Long?, current: () -> Boolean): ByteArray {
    require(declaredSize == null || declaredSize in 0..26_214_400L)
    val output = object : ByteArrayOutputStream() {
        // Zeroes the backing buffer before resetting the stream.
        fun wipe() {
            buf.fill(0)
            reset()
        }
    }
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    try {
        while (current()) {
            val read = input.read(buffer)
            // A blocking read can outlast the session, so staleness is checked again before its
            // bytes are kept.
            check(current())
            if (read == -1) {
                require(declaredSize == null || output.size().toLong() == declaredSize)
                return output.toByteArray()
            }
            // Example: 26_214_000 bytes already held plus a read of 500 exceeds the limit and
            // throws before writing. A zero-length read is rejected as well.
            require(read > 0 && output.size().toLong() + read <= 26_214_400L)
            output.write(buffer, 0, read)
        }
        // Reached only when `current` turns false before a read.
        throw IllegalStateException("Check failed.")
    } finally {
        buffer.fill(0)
        output.wipe()
    }
}

internal fun nativeBoardUploadChecksum(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it.toInt() and 255) }

internal fun captureNativeBoardUpload(
    source: NativeBoardAttachmentsSnapshot,
    metadata: NativeBoardUploadMetadata,
): NativeBoardUploadCommand {
    // Capture needs a task item, a writable unarchived board and a loaded file register. Building
    // the body once makes bad ids or metadata fail at capture rather than at send.
    require(
        source.source.item != null && source.source.board?.canWrite == true &&
            source.source.board.archivedAt == null && source.files != null,
    )
    return NativeBoardUploadCommand(
        freezeNativeBoardAttachments(source), metadata,
    ).also { nativeBoardUploadBody(it) }
}

internal fun nativeBoardUploadBody(command: NativeBoardUploadCommand, key: String? = null): JSONObject {
    val source = command.source.source
    listOf(source.workspaceId, source.actorId, source.boardId).forEach(::nativeBoardAttachmentId)
    // UUID.toString is lowercase, so an uppercase or non-canonical instance fails. The metadata
    // must already equal its re-normalized form.
    require(
        UUID.fromString(command.instance).toString() == command.instance &&
            command.metadata == nativeBoardUploadMetadata(command.metadata.filename, command.metadata.contentType, command.metadata.size)
    )
    val board = requireNotNull(source.board)
    require(source.item != null && source.seq > 0)
    return JSONObject()
        .put("publicId", nativeBoardAttachmentId(board.publicId))
        .put("seq", source.seq)
        .put("filename", command.metadata.filename)
        .put("contentType", command.metadata.contentType)
        .put("size", command.metadata.size)
        .apply { key?.let { require(nativeBoardUploadKey(it, command)); put("blobUrl", it) } }
}

/**
 * The key must be the prefix with the workspace id and "/", then a canonical version-4 UUID, then
 * "-" and the filename with spaces as hyphens. Example: "my file.pdf" must end "-my-file.pdf". Any
 * parse exception yields false.
 */
internal fun nativeBoardUploadKey(key: String, command: NativeBoardUploadCommand): Boolean = runCatching {
    val prefix = "" + command.source.source.workspaceId + "/"
    require(key.startsWith(prefix))
    val rest = key.removePrefix(prefix)
    val id = rest.take(36)
    val uuid = UUID.fromString(id)
    uuid.version() == 4 && uuid.toString() == id && rest.drop(36) == "-${command.metadata.filename.replace(' ', '-')}"
}.getOrDefault(false)

internal fun parseNativeBoardUploadReceipt(
    response: ApiResponse,
    command: NativeBoardUploadCommand,
): NativeBoardAttachment? = runCatching {
    require(response.status == 200 && response.body?.opt("") == true)
    // The single attachment is wrapped in a list-shaped response so the shared parser validates
    // it. single() fails unless exactly one comes back, and filename, type and size must equal the
    // command's.
    val attachment = response.body!!.getJSONObject("data").getJSONObject("attachment")
    // Parse the single received attachment with the shared attachment parser.
    requireNotNull(
        parseNativeBoardAttachments(
            ApiResponse(200, JSONObject().put("", true).put("data", JSONObject().put("attachments", JSONArray().put(attachment)))),
        ),
    ).single().also {
        require(it.filename == command.metadata.filename && it.contentType == command.metadata.contentType && it.size == command.metadata.size)
    }
}.getOrNull()

internal fun nativeBoardUploadPhaseReceipt(response: ApiResponse, command: NativeBoardUploadCommand, phase: String): Boolean = runCatching {
    require(response.status == 200 && response.body?.opt("") == true)
    val upload = response.body!!.getJSONObject("data").getJSONObject("upload")
    // The upload object must have exactly these two keys, with values equal to the command's
    // instance and the expected phase.
    upload.keys().asSequence().toSet() == setOf("", "phase") &&
        upload.get("") == command.instance && upload.get("phase") == phase
}.getOrDefault(false)

/**
 * An ack counts only when the current snapshot still matches the original source and contains the
 * received attachment.
 */
internal fun satisfiesNativeBoardUploadAck(
    command: NativeBoardUploadCommand,
    receipt: NativeBoardAttachment,
    actual: NativeBoardAttachmentsSnapshot,
): Boolean = originalNativeBoardAttachments(command.source, actual) &&
    nativeBoardAttachmentPresent(actual, receipt)

/**
 * A ticket from before a remount, presentation switch or access change no longer equals these
 * values and is refused.
 */
internal fun currentNativeBoardUploadChooser(
    ticket: NativeBoardUploadChooser?, current: NativeBoardUploadChooser?,
    presentation: String, mounted: Boolean, access: Long,
): Boolean = ticket != null && ticket == current && ticket.presentation == presentation &&
    mounted && ticket.access == access

/**
 * As for the chooser, plus the view must be visible and the generation unchanged.
 */
internal fun currentNativeBoardUploadReview(
    token: NativeBoardUploadReview?, actual: NativeBoardUploadReview?,
    presentation: String, mounted: Boolean, visible: Boolean, generation: Long, access: Long,
): Boolean = token != null && token == actual && token.presentation == presentation &&
    mounted && visible && token.generation == generation && token.access == access

internal fun parseNativeBoardUploadGrant(response: ApiResponse, command: NativeBoardUploadCommand, now: Instant = Instant.now()): NativeBoardUploadGrant? = runCatching {
    require(response.status == 200 && response.body?.opt("") == true)
    val upload = response.body!!.getJSONObject("data").getJSONObject("upload")
    val key = upload.get("key") as String
    require(nativeBoardUploadKey(key, command))
    val expires = Instant.parse(upload.get("expiresAt") as String)
    // Example: at 12:00:00, an expiry of 12:16:00 is accepted and one of 12:16:01 is rejected, as
    // is any expiry not after now.
    require(expires > now && expires <= now.plusSeconds(16 * 60L))
    when (upload.get("kind")) {
        // Presigned S3 upload URL.
        "" -> {
            val uri = nativeBoardAttachmentProviderUri(
                upload.get("url") as String, command.source.source.workspaceId,
            )
            // The host must end in .amazonaws.com and the decoded path must end in "/key".
            // Repeated query names throw, and the required signing parameters must be present and
            // non-empty.
            require(
                uri.host.endsWith(".amazonaws.com") &&
                    URLDecoder.decode(uri.rawPath.replace("+", ""), "UTF-8").endsWith("/$key") &&
                    uri.rawQuery.split(*charArrayOf()).map { it.substringBefore('=') to it.substringAfter('=', "") }
                        .also { pairs -> require(pairs.map { it.first }.distinct().size == pairs.size) }
                        .toMap()
                        .let { q ->
                            q["X-Amz-Algorithm"] == "AWS4-HMAC-SHA256" &&
                                listOf("X-Amz-Credential", "X-Amz-Signature", "", "X-Amz-Expires")
                                    .all { !q[it].isNullOrEmpty() }
                        },
            )
            val signedHeaders = upload.getJSONObject("headers")
            // The signed headers may be empty, or hold only a content-type (matched
            // case-insensitively) equal to the command's type.
            require(
                signedHeaders.keys().asSequence().all {
                    it.equals("content-type", true) &&
                        signedHeaders.get(it) == command.metadata.contentType
                } &&
                    signedHeaders.length() <= 1,
            )
            NativeBoardUploadGrant.S3(key, expires, uri)
        }
        "vercel_blob" -> {
            val token = upload.get("token") as String
            // The token must be printable ASCII and at most 16_384 chars. It then splits into five
            // segments whose last one decodes to a two-part envelope.
            require(token.length <= 16_384 && token.all { it.code in 0x21..0x7e })
            val segments = token.split(*charArrayOf())
            require(
                segments.size == 5 &&
                    segments.take(3) == listOf("vercel", "blob", "client") &&
                    segments[3].matches("".toRegex()),
            )
            val envelope = String(Base64.getDecoder().decode(segments[4]), Charsets.UTF_8)
                .split(*charArrayOf()).also { require(it.size == 2 && it[0].isNotEmpty()) }
            val claims = JSONObject(String(Base64.getDecoder().decode(envelope[1]), Charsets.UTF_8))
            val allowed = claims.getJSONArray("allowedContentTypes")
            require(
                claims.get("pathname") == key && allowed.length() == 1 &&
                    allowed.get(0) == command.metadata.contentType &&
                    claims.get("maximumSizeInBytes") is Number &&
                    (claims.get("maximumSizeInBytes") as Number).toDouble() == command.metadata.size.toDouble() &&
                    claims.get("validUntil") is Number &&
                    (claims.get("validUntil") as Number).toDouble() ==
                        expires.toEpochMilli().toDouble() &&
                    claims.get("addRandomSuffix") == false && claims.get("allowOverwrite") == false,
            )
            NativeBoardUploadGrant.Blob(key, expires, token, segments[3])
        }
        else -> error("Unsupported grant")
    }
}.getOrNull()
