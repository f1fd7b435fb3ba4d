/*
 * Holds CSV text, its parsed rows and an omitted-row count.
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject

data class NativeBoardCsv(
    val text: String,
    val rows: List<NativeBoardCsvRow>,
    val omitted: Int
)

internal const val NATIVE_BOARD_CSV_MAX_FILE_BYTES = 4_000_000
internal const val NATIVE_BOARD_CSV_MAX_CHARACTERS = 1_000_000
internal const val NATIVE_BOARD_CSV_MAX_EXPORT_BYTES = 25 * 1024 * 1024
internal const val NATIVE_BOARD_CSV_HEADER = "seq,text,status,priority,due,tags,completed"
internal const val NATIVE_BOARD_CLEAR_UNAVAILABLE =
    "Clear completed is unavailable: the current server endpoint cannot resolve this board. No clearing request will be sent."

internal fun nativeBoardCsvTrim(value: String): String = value.trim { character ->
    character.code in 0x09..0x0D || character.code in 0x2000..0x200A || character in ""
}

internal fun nativeBoardCsvRows(text: String): List<List<String>> {
    val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
    val rows = mutableListOf<List<String>>()
    val values = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var index = 0
    while (index < normalized.length) {
        val character = normalized[index]
        if (quoted) {
            when {
                character == '"' && index + 1 < normalized.length && normalized[index + 1] == '"' -> {
                    cell.append('"')
                    index += 1
                }
                character == '"' -> quoted = false
                else -> cell.append(character)
            }
        } else when (character) {
            '"' -> quoted = true
            ',' -> {
                values += cell.toString()
                cell.setLength(0)
            }
            '\n' -> {
                values += cell.toString(); rows += values.toList(); values.clear(); cell.setLength(0)
            }
            else -> cell.append(character)
        }
        index += 1
    }
    if (cell.isNotEmpty() || values.isNotEmpty()) {
        values += cell.toString()
        rows += values.toList()
    }
    return rows.filterNot { it.size <= 1 && it.singleOrNull()?.let(::nativeBoardCsvTrim).isNullOrEmpty() }
}

internal fun parseNativeBoardCsv(text: String): NativeBoardCsv {
    require(text.length in 1..NATIVE_BOARD_CSV_MAX_CHARACTERS) { "Choose nonempty UTF-8 CSV within 1,000,000 UTF-16 characters." }
    val table = nativeBoardCsvRows(text)
    val headers = table.firstOrNull()?.map { nativeBoardCsvTrim(it).lowercase() }.orEmpty()
    val withoutHeader = "text" in headers
    fun cell(row: List<String>, name: String): String {
        val column = if (withoutHeader) headers.indexOf(name) else if (name == "text") 0 else -1
        return row.getOrNull(column).orEmpty()
    }
    val parsed = (if (withoutHeader) table.drop(1) else table).mapNotNull { row ->
        val body = nativeBoardCsvTrim(cell(row, "text"))
        if (body.isEmpty()) null else NativeBoardCsvRow(body,
            nativeBoardCsvTrim(cell(row, "priority")).lowercase().takeIf { it in setOf("high", "normal", "") },
            nativeBoardCsvTrim(cell(row, "")).takeIf(String::isNotEmpty),
            cell(row, "tags").split(*charArrayOf()).map(::nativeBoardCsvTrim).filter(String::isNotEmpty))
    }
    return NativeBoardCsv(text, parsed.take(1_000), (parsed.size - 1_000).coerceAtLeast(0))
}

internal fun readNativeBoardCsvBytes(stream: InputStream, maximum: Int): ByteArray {
    require(maximum > 0)
    val bytes = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (bytes.size() <= maximum) {
        val size = minOf(buffer.size, maximum + 1 - bytes.size())
        val read = stream.read(buffer, 0, size)
        when {
            read < 0 -> break
            read > 0 -> bytes.write(buffer, 0, read)
            else -> {
                // A zero-length read falls back to a single-byte read to detect the end of the stream.
                val one = stream.read()
                if (one < 0) break
                bytes.write(one)
            }
        }
    }
    require(bytes.size() in 1..maximum) { "The CSV exceeds the native file limit or is empty." }
    return bytes.toByteArray()
}

internal fun decodeNativeBoardCsv(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()

internal fun readNativeBoardCsvFile(stream: InputStream): NativeBoardCsv =
    parseNativeBoardCsv(decodeNativeBoardCsv(readNativeBoardCsvBytes(stream, NATIVE_BOARD_CSV_MAX_FILE_BYTES)))

internal fun nativeBoardCsvExportPath(publicId: String, completed: Boolean, todo: Boolean): String =
    "/api/l/${teamItemSegment(publicId)}/export?completed=${if (completed) 1 else 0}&todo=${if (todo) 1 else 0}"

private fun nativeCsvDate(value: String): String = Instant.parse(value).atOffset(ZoneOffset.UTC).run {
    val yearText = if (year in 0..9999) String.format(Locale.ROOT, "", year) else "${if (year < 0) "-" else "+"}${String.format(Locale.ROOT, "", kotlin.math.abs(year))}"
    yearText + String.format(Locale.ROOT, "", monthValue, dayOfMonth, hour, minute, second, nano / 1_000_000)
}

private fun nativeBoardCsvExportQuote(value: String): String = "\"${value.replace("\"", "\"\"")}\""

internal fun nativeBoardCsvExport(board: NativeTaskBoard, completed: Boolean, todo: Boolean): String =
    (listOf(NATIVE_BOARD_CSV_HEADER) + board.items.filter { if (it.completedAt != null) completed else todo }.map { item ->
        listOf(item.seq.toString(), item.text, item.status.orEmpty(), item.priority, item.due?.let(::nativeCsvDate).orEmpty(),
            item.tags.joinToString("|"), if (item.completedAt != null) "yes" else "")
            .joinToString(",", transform = ::nativeBoardCsvExportQuote)
    }).joinToString("\r\n")

internal fun parseNativeBoardCsvDownload(status: Int, mime: String?, bytes: ByteArray): NativeBoardCsvResponse = runCatching {
    require(status == 200 && bytes.size in 1..NATIVE_BOARD_CSV_MAX_EXPORT_BYTES)
    val parts = mime.orEmpty().split(*charArrayOf()).map(String::trim)
    require(parts.first().equals("text/csv", true) && parts.drop(1).all { it.startsWith("charset=", true) && it.substringAfter('=').trim().trim(*charArrayOf()).equals("utf-8", true) })
    val csv = decodeNativeBoardCsv(bytes)
    require(csv.substringBefore("\r\n") == NATIVE_BOARD_CSV_HEADER)
    NativeBoardCsvResponse(status, csv = csv)
}.getOrElse { NativeBoardCsvResponse(status, errorCode = "INVALID_CSV_EXPORT", message = "The CSV response could not be verified. No file was saved.") }

// Accepts only a single em_session cookie pair without control characters or separators.
internal fun nativeBoardCsvCookie(cookie: String?): String? = cookie
    ?.takeIf { it.startsWith("em_session=") && it.length > "em_session=".length && it.none(Char::isISOControl) && ';' !in it }

// Sends only with a valid cookie while current() holds; otherwise falls back to refused().
internal fun <T> dispatchNativeBoardCsvCookie(cookie: String?, current: () -> Boolean, send: (String) -> T?, refused: () -> T): T =
    nativeBoardCsvCookie(cookie)?.takeIf { current() }?.let(send) ?: refused()

private fun freezeCsvSource(source: NativeBoardTaskSnapshot): NativeBoardTaskSnapshot = source.copy(
    board = source.board?.let { board -> board.copy(statuses = board.statuses.toList(), items = board.items.map { item ->
        item.copy(tags = item.tags.toList(), anonymousAssignees = item.anonymousAssignees.toList(), assignees = item.assignees.toList(),
            invitedAssignees = item.invitedAssignees.toList(), watchers = item.watchers.toList())
    }) })

internal fun nativeBoardCsvRequest(command: NativeBoardCsvCommand): PageRequest {
    teamItemSegment(command.source.workspaceId); teamItemSegment(command.source.actorId); teamItemSegment(command.source.boardId)
    val board = requireNotNull(command.source.board)
    require(board.id == command.source.boardId && board.canWrite && board.archivedAt == null)
    val body = JSONObject(command.payload)
    require(body.keys().asSequence().toSet() == setOf("csv") && body.get("csv") == command.file.csv.text)
    // The retained CSV must be exactly what its text parses to.
    require(parseNativeBoardCsv(command.file.csv.text) == command.file.csv && command.file.csv.rows.isNotEmpty())
    return PageRequest("POST", "/api/l/${teamItemSegment(board.publicId)}/items/import", body)
}

// Freezes the source snapshot and the parsed CSV into a validated import command.
internal fun captureNativeBoardCsv(source: NativeBoardTaskSnapshot, file: NativeBoardCsvFile): NativeBoardCsvCommand {
    val frozenCsv = parseNativeBoardCsv(file.csv.text); require(frozenCsv.rows.isNotEmpty())
    val command = NativeBoardCsvCommand(freezeCsvSource(source), file.copy(csv = frozenCsv), JSONObject().put("csv", frozenCsv.text).toString())
    nativeBoardCsvRequest(command)
    return command
}

// True when the snapshot names the command's workspace, actor and board.
internal fun matchesNativeBoardCsvSource(command: NativeBoardCsvCommand, actual: NativeBoardTaskSnapshot): Boolean =
    actual.workspaceId == command.source.workspaceId && actual.actorId == command.source.actorId && actual.boardId == command.source.boardId

// Compares identities plus the board's public id and creation time, ignoring other board metadata.
internal fun originalNativeBoardCsvCreation(source: NativeBoardTaskSnapshot, actual: NativeBoardTaskSnapshot): Boolean =
    source.workspaceId == actual.workspaceId && source.actorId == actual.actorId && source.boardId == actual.boardId &&
        source.board?.let { original -> actual.board?.let { current -> current.publicId == original.publicId && Instant.parse(current.createdAt) == Instant.parse(original.createdAt) } == true } == true

internal fun originalNativeBoardCsvSource(command: NativeBoardCsvCommand, actual: NativeBoardTaskSnapshot): Boolean =
    originalNativeBoardCsvCreation(command.source, actual)

// Also requires the whole board to be unchanged.
internal fun sameNativeBoardCsvSource(command: NativeBoardCsvCommand, actual: NativeBoardTaskSnapshot): Boolean =
    matchesNativeBoardCsvSource(command, actual) && actual.board == command.source.board

// Returns null unless the whole response validates against the command.
internal fun parseNativeBoardCsvReceipt(response: ApiResponse, command: NativeBoardCsvCommand): NativeBoardCsvReceipt? = runCatching {
    nativeBoardCsvRequest(command)
    val body = response.body
    require(response.status == 200 && body?.opt("") == true)
    val data = body!!.getJSONObject("data")
    val count = data.get("imported")
    require(count is Number && kotlin.math.abs(count.toDouble()) <= Double.MAX_VALUE &&
        count.toDouble() == count.toInt().toDouble() && count.toInt() in 0..command.file.csv.rows.size)
    val stopped = if (data.has("stopped") && !data.isNull("stopped")) data.get("stopped") as String else null
    val valid = if (stopped == null) count.toInt() == command.file.csv.rows.size else stopped in setOf("TEXT_TOO_LONG", "LIST_FULL", "TOO_MANY_LISTS")
    require(valid)
    NativeBoardCsvReceipt(count.toInt(), stopped)
}.getOrNull()

// A presentation is current only while visible and tied to the given generation and access.
internal fun currentNativeBoardCsvPresentation(
    token: NativeBoardCsvPresentation?,
    actual: NativeBoardCsvPresentation?,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean = token != null && actual == token && visible && token.generation == generation && token.access == access

// A review is current only while visible and tied to the given generation and access.
internal fun currentNativeBoardCsvReview(
    token: NativeBoardCsvReview?,
    actual: NativeBoardCsvReview?,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean = token != null && actual == token && visible && token.generation == generation && token.access == access

// Requires the identical live ticket on a mounted screen and an unchanged board creation.
internal fun currentNativeBoardCsvFile(
    ticket: NativeBoardCsvFileTicket?,
    active: NativeBoardCsvFileTicket?,
    mounted: Boolean,
    actual: NativeBoardTaskSnapshot,
): Boolean {
    val current = ticket?.takeIf { it == active && mounted }
    return current != null && originalNativeBoardCsvCreation(current.source, actual)
}
