/*
 * Boards and projects for the stand-in server (see StandInServer.kt). A board is one record of kind
 * "boards" holding its tasks ("items", numbered by seq), its statuses and its public id; shares,
 * comments, activity and attachments are kinds of their own, tied to a board id. Endpoints: the
 * board directory (ascending ids, base64url {"id"} cursors), create, read, aggregate, lifecycle
 * (title, privacy, permission, archived, delete), task create/edit/delete, email shares, CSV
 * import/export, comments and activity, attachments (register, download capability, delete), the
 * upload grant, the Blob storage host (vercel.com/api/blob, the private blob host) and its
 * confirmation, the workspace roster (/api/tasks/assignees), and projects (kind "task_projects":
 * create, archive by version).
 * Operator action for tests: boardAttachment (tenant, publicId, seq, filename, contentType, text)
 * registers a stored file on a task and answers its id.
 */
package ch.forwardslash.android.server

import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the board, task, share, attachment and project endpoints from the shared store, with
 * board tasks held inline as a JSON array that each write replaces whole and that bumps the
 * board's version. Uploaded file bytes sit in the in-memory blobs and parts maps, which onReset
 * empties. An attachment passes through three steps: the upload grant mints a client token, a PUT
 * or multipart upload fills blobs under the granted pathname, and POST /api/attachments moves
 * those bytes into a stored record.
 */
object BoardsRoutes : Routes {
    private val statusSet get() = JSONArray()
        .put(JSONObject().put("id", "todo").put("title", "To do").put("synonym", "todo"))
        .put(JSONObject().put("id", "doing").put("title", "Doing").put("synonym", "pending"))
        .put(JSONObject().put("id", "done").put("title", "Done").put("synonym", "done"))
    private val taskFields = setOf("text", "description", "status", "priority", "due", "tags",
        "addAssignee", "removeAssignee", "addWatcher", "removeWatcher")
    /** Blob store contents by pathname, and open multipart uploads by id. */
    private val blobs = HashMap<String, ByteArray>()
    private val parts = HashMap<String, MutableMap<Int, ByteArray>>()

    private fun now() = Instant.now().toString()
    private fun role(req: Request) = req.user.workspaces.firstOrNull { it.id == req.tenant }?.role
    private fun owns(req: Request, board: JSONObject) =
        board.optString("ownerUserId") == req.user.id || role(req) in setOf("owner", "admin")
    private fun writable(req: Request, board: JSONObject) =
        board.isNull("archivedAt") && (owns(req, board) || board.optString("permission") == "rw")

    private fun StandInServer.board(req: Request, id: String = req.param("id")) =
        store.get(req.tenant, "boards", id) ?: notFound("board")
    private fun StandInServer.byPublicId(req: Request) =
        store.all(req.tenant, "boards") { it.optString("publicId") == req.param("publicId") }.firstOrNull() ?: notFound("board")
    private fun items(board: JSONObject) = board.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun task(board: JSONObject, seq: String) =
        items(board).firstOrNull { it.getInt("seq").toString() == seq } ?: notFound("task")
    private fun done(status: Any?) = status == "done"

    private fun listJson(board: JSONObject) = JSONObject().put("id", board.getString("id"))
        .put("publicId", board.getString("publicId")).put("title", board.getString("title"))
        .put("privacy", board.getString("privacy")).put("permission", board.getString("permission"))
        .put("statusSet", board.getJSONArray("statusSet")).put("itemCount", board.getJSONArray("items").length())
        .put("archivedAt", board.opt("archivedAt")).put("createdAt", board.getString("createdAt"))
        .put("updatedAt", board.getString("updatedAt"))

    private fun StandInServer.activity(req: Request, board: JSONObject, action: String, field: String?, seq: Int?) {
        store.create(req.tenant, "board_activity", JSONObject().put("boardId", board.getString("id"))
            .put("actor", req.user.name).put("action", action).put("field", field ?: JSONObject.NULL)
            .put("itemSeq", seq ?: JSONObject.NULL))
    }

    private fun StandInServer.saveItems(req: Request, board: JSONObject, rows: List<JSONObject>) =
        store.update(req.tenant, "boards", board.getString("id"), JSONObject().put("items", JSONArray(rows))
            .put("version", board.getInt("version") + 1))!!

    private fun StandInServer.addTask(req: Request, board: JSONObject, body: JSONObject): JSONObject {
        val text = body.optString("text").trim()
        if (text.isEmpty() || text.length > 100_000) badRequest("Enter a task of 1 to 100,000 characters.")
        val status = body.opt("status")?.takeIf { it != JSONObject.NULL } as String?
        if (status != null && status !in setOf("todo", "doing", "done")) badRequest("Choose one of the board's statuses.")
        val priority = body.optString("priority", "normal")
        if (priority !in setOf("high", "normal", "low")) badRequest("Choose a priority of high, normal or low.")
        val due = body.opt("due")?.takeIf { it != JSONObject.NULL }?.let { runCatching { Instant.parse(it as String).toString() }.getOrNull() ?: badRequest("The due date is not valid.") }
        val rows = items(board).toMutableList()
        val seq = board.getInt("nextSeq")
        val stamp = now()
        val item = JSONObject().put("seq", seq).put("text", text)
            .put("description", body.opt("description")?.takeIf { it != JSONObject.NULL } ?: JSONObject.NULL)
            .put("status", status ?: JSONObject.NULL).put("priority", priority).put("due", due ?: JSONObject.NULL)
            .put("tags", body.optJSONArray("tags") ?: JSONArray()).put("anonymousAssignees", JSONArray())
            .put("assignees", JSONArray()).put("invitedAssignees", JSONArray()).put("watchers", JSONArray())
            .put("opportunityId", JSONObject.NULL).put("completedAt", if (done(status)) stamp else JSONObject.NULL)
            .put("createdAt", stamp).put("updatedAt", stamp)
        when {
            !body.has("afterSeq") -> rows += item
            body.isNull("afterSeq") -> rows.add(0, item)
            else -> rows.add(rows.indexOfFirst { it.getInt("seq") == body.getInt("afterSeq") }
                .takeIf { it >= 0 }?.plus(1) ?: notFound("task"), item)
        }
        store.update(req.tenant, "boards", board.getString("id"), JSONObject().put("nextSeq", seq + 1))
        saveItems(req, board, rows)
        activity(req, board, "create", null, seq)
        return item
    }

    private fun csvRows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row += cell.toString(); cell.setLength(0) }
                !quoted && (c == '\n' || c == '\r') -> {
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += cell.toString(); cell.setLength(0); rows += row; row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
        return rows.filter { r -> r.any { it.isNotBlank() } }
    }

    private fun csvQuote(value: String) = "\"" + value.replace("\"", "\"\"") + "\""

    private fun attachmentJson(row: JSONObject) = JSONObject().put("id", row.getString("id"))
        .put("filename", row.getString("filename")).put("contentType", row.getString("contentType"))
        .put("size", row.getLong("size")).put("url", "/api/attachments/${row.getString("id")}/download")
        .put("createdAt", row.getString("createdAt"))

    private fun StandInServer.attach(tenant: String, board: JSONObject, seq: Int, filename: String, type: String, bytes: ByteArray): JSONObject {
        val id = "att" + randomToken(12).replace('_', 'x')
        val pathname = "files/$tenant/$id/${filename.replace('/', '_')}"
        blobs[pathname] = bytes
        return store.create(tenant, "board_attachments", JSONObject().put("id", id).put("boardId", board.getString("id"))
            .put("seq", seq).put("filename", filename).put("contentType", type).put("size", bytes.size.toLong())
            .put("pathname", pathname))
    }

    private fun blobToken(req: Request) = req.header("Authorization")?.removePrefix("Bearer ")?.trim()
        ?.takeIf { it.startsWith("vercel_blob_client_") } ?: throw ApiError(403, "forbidden", "The Blob token is missing.")

    /** The pathname a client token allows, after checking its expiry. */
    private fun blobClaims(req: Request): JSONObject {
        // The part of the envelope before the dot is never checked in this stub, so any token with
        // readable claims passes, unlike Vercel Blob, which verifies a client token's signature
        // against the store's secret before it honours the claims.
        val envelope = String(Base64.getDecoder().decode(blobToken(req).substringAfterLast('_')))
        val claims = JSONObject(String(Base64.getDecoder().decode(envelope.substringAfter('.'))))
        if (claims.getLong("validUntil") < System.currentTimeMillis()) throw ApiError(403, "expired", "The Blob token expired.")
        if (req.query("pathname") != claims.getString("pathname")) throw ApiError(403, "forbidden", "The Blob token is for another pathname.")
        return claims
    }

    override fun install(server: StandInServer) = with(server) {
        onReset { blobs.clear(); parts.clear() }

        route("GET", "/api/boards") { req ->
            val archived = req.query("archived") == "true"
            val after = req.query("cursor")?.let { JSONObject(String(Base64.getUrlDecoder().decode(it))).getString("id") }
            val limit = (req.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 50)
            val rows = store.all(req.tenant, "boards") { (archived || it.isNull("archivedAt")) && (after == null || it.getString("id") > after) }
                .sortedBy { it.getString("id") }
            val page = rows.take(limit)
            val next = if (rows.size > page.size) Base64.getUrlEncoder().withoutPadding()
                .encodeToString(JSONObject().put("id", page.last().getString("id")).toString().toByteArray()) else null
            ok(JSONObject().put("boards", JSONArray(page.map { b ->
                listJson(b).put("tenantId", req.tenant).put("projectId", b.opt("projectId")).put("version", b.getInt("version"))
                    .put("ownerUserId", b.getString("ownerUserId")).apply { remove("statusSet") }
            })).put("next_cursor", next ?: JSONObject.NULL))
        }

        route("POST", "/api/lists") { req ->
            val body = req.json
            val title = body.optString("title").trim()
            if (title.length > 200) badRequest("Enter a board title of up to 200 characters.")
            val privacy = body.optString("privacy")
            val permission = body.optString("permission")
            if (privacy !in setOf("private", "public") || permission !in setOf("r", "rw")) badRequest("Choose a privacy and a link permission.")
            if (role(req) !in setOf("owner", "admin", "member")) throw ApiError(403, "forbidden", "Your role cannot create boards.")
            val board = store.create(req.tenant, "boards", JSONObject().put("id", newId("brd")).put("publicId", newId("pub"))
                .put("title", title).put("privacy", privacy).put("permission", permission).put("ownerUserId", req.user.id)
                .put("projectId", JSONObject.NULL).put("version", 1).put("archivedAt", JSONObject.NULL)
                .put("statusSet", statusSet).put("items", JSONArray()).put("nextSeq", 1))
            ok(JSONObject().put("publicId", board.getString("publicId")).put("list", listJson(board).apply { remove("id") }))
        }

        route("GET", "/api/lists/{id}") { req ->
            val board = board(req)
            ok(JSONObject().put("list", listJson(board)).put("items", board.getJSONArray("items")).put("access",
                JSONObject().put("read", true).put("write", writable(req, board)).put("owner", owns(req, board))))
        }

        route("GET", "/api/lists/{id}/aggregate") { req ->
            val rows = items(board(req))
            val open = rows.filter { it.isNull("completedAt") }
            val today = Instant.now()
            ok(JSONObject().put("aggregate", JSONObject().put("tasks", rows.size).put("open", open.size)
                .put("done", rows.size - open.size)
                .put("overdue", open.count { !it.isNull("due") && Instant.parse(it.getString("due")) < today })))
        }

        route("PATCH", "/api/lists/{id}") { req ->
            val board = board(req)
            val body = req.json
            val field = body.keys().asSequence().singleOrNull() ?: badRequest("Choose one board setting.")
            if (field == "title" && !writable(req, board) && !owns(req, board)) throw ApiError(403, "forbidden", "This board is read-only for you.")
            if (field != "title" && !owns(req, board)) throw ApiError(403, "forbidden", "Only the board owner can change this setting.")
            val patch = JSONObject().put("version", board.getInt("version") + 1)
            when (field) {
                "title" -> body.optString("title").takeIf { body.get("title") is String && it.length <= 200 }
                    ?.let { patch.put("title", it) } ?: badRequest("Enter a board title of up to 200 characters.")
                "privacy" -> {
                    val privacy = body.optString("privacy").takeIf { it in setOf("private", "public") } ?: badRequest("Choose private or public.")
                    patch.put("privacy", privacy)
                    // A public link stops working when the board turns private; a newly public board starts read-only.
                    if (board.getString("privacy") == "public" && privacy == "private") patch.put("publicId", newId("pub"))
                    if (board.getString("privacy") == "private") patch.put("permission", "r")
                }
                "permission" -> patch.put("permission", body.optString("permission").takeIf { it in setOf("r", "rw") } ?: badRequest("Choose r or rw."))
                "archived" -> patch.put("archivedAt", if (body.opt("archived") == true) board.opt("archivedAt").takeIf { it != JSONObject.NULL } ?: now()
                    else if (body.opt("archived") == false) JSONObject.NULL else badRequest("archived must be true or false."))
                else -> badRequest("Choose one supported board setting.")
            }
            ok(JSONObject().put("list", listJson(store.update(req.tenant, "boards", board.getString("id"), patch)!!)))
        }

        route("DELETE", "/api/lists/{id}") { req ->
            val board = board(req)
            if (!owns(req, board)) throw ApiError(403, "forbidden", "Only the board owner can delete it.")
            store.delete(req.tenant, "boards", board.getString("id"))
            ok(JSONObject().put("deleted", true))
        }

        route("POST", "/api/lists/{id}/items") { req ->
            val board = board(req)
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            ok(JSONObject().put("item", addTask(req, board, req.json)), status = 201)
        }

        route("PATCH", "/api/lists/{id}/items/{seq}") { req ->
            val board = board(req)
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            val item = task(board, req.param("seq"))
            val body = req.json
            for (field in body.keys()) {
                val value = body.opt(field)?.takeIf { it != JSONObject.NULL }
                fun ids(key: String) = item.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
                when (field) {
                    "text" -> (value as? String)?.takeIf { it.isNotBlank() && it.length <= 100_000 }?.let { item.put("text", it) } ?: badRequest("Enter a task text.")
                    "description" -> item.put("description", value ?: JSONObject.NULL)
                    "status" -> {
                        if (value != null && value !in setOf("todo", "doing", "done")) badRequest("Choose one of the board's statuses.")
                        item.put("status", value ?: JSONObject.NULL)
                        item.put("completedAt", if (done(value)) item.opt("completedAt").takeIf { it != JSONObject.NULL } ?: now() else JSONObject.NULL)
                    }
                    "priority" -> item.put("priority", (value as? String)?.takeIf { it in setOf("high", "normal", "low") } ?: badRequest("Choose a priority."))
                    "due" -> item.put("due", value?.let { runCatching { Instant.parse(it as String).toString() }.getOrNull() ?: badRequest("The due date is not valid.") } ?: JSONObject.NULL)
                    "tags" -> item.put("tags", body.optJSONArray("tags") ?: badRequest("tags must be a list."))
                    "addAssignee", "addWatcher" -> {
                        val key = if (field == "addAssignee") "assignees" else "watchers"
                        if (AuthRoutes.accounts[value]?.workspaces?.any { it.id == req.tenant } != true) badRequest("Choose a workspace member.")
                        item.put(key, JSONArray((ids(key) + value as String).distinct()))
                    }
                    "removeAssignee", "removeWatcher" -> {
                        val key = if (field == "removeAssignee") "assignees" else "watchers"
                        item.put(key, JSONArray(ids(key).filter { it != value }))
                    }
                    else -> badRequest("Choose one supported task field.")
                }
                activity(req, board, "update", field, item.getInt("seq"))
            }
            item.put("updatedAt", now())
            saveItems(req, board, items(board).map { if (it.getInt("seq") == item.getInt("seq")) item else it })
            ok(JSONObject().put("item", item))
        }

        route("DELETE", "/api/lists/{id}/items/{seq}") { req ->
            val board = board(req)
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            val item = task(board, req.param("seq"))
            saveItems(req, board, items(board).filter { it.getInt("seq") != item.getInt("seq") })
            activity(req, board, "delete", null, item.getInt("seq"))
            ok(JSONObject().put("deleted", true))
        }

        route("GET", "/api/lists/{id}/shares") { req ->
            val board = board(req)
            ok(JSONObject().put("shares", JSONArray(store.all(req.tenant, "board_shares") { it.getString("boardId") == board.getString("id") }
                .map { s -> JSONObject().put("id", s.getString("id")).put("email", s.getString("email")).put("permission", s.getString("permission"))
                    .put("expiresAt", s.getString("expiresAt")).put("revokedAt", s.opt("revokedAt")) })))
        }

        route("POST", "/api/lists/{id}/shares") { req ->
            val board = board(req)
            if (!owns(req, board)) throw ApiError(403, "forbidden", "Only the board owner can share it.")
            if (board.getString("privacy") != "private") badRequest("Only a private board is shared by email.")
            val body = req.json
            val email = body.optString("email").trim().lowercase()
            if (!Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) badRequest("Enter a valid email address.")
            val permission = body.optString("permission").takeIf { it in setOf("r", "rw") } ?: badRequest("Choose r or rw.")
            val days = body.optInt("ttlDays", 0).takeIf { it in 1..365 } ?: badRequest("Choose 1 to 365 days.")
            val share = store.create(req.tenant, "board_shares", JSONObject().put("boardId", board.getString("id")).put("email", email)
                .put("permission", permission).put("expiresAt", Instant.now().plus(Duration.ofDays(days.toLong())).toString())
                .put("revokedAt", JSONObject.NULL))
            ok(JSONObject().put("shareId", share.getString("id")).put("email", email).put("permission", permission)
                .put("delivery", "sent").put("active", true))
        }

        route("DELETE", "/api/lists/{id}/shares/{shareId}") { req ->
            val board = board(req)
            if (!owns(req, board)) throw ApiError(403, "forbidden", "Only the board owner can revoke shares.")
            val share = store.get(req.tenant, "board_shares", req.param("shareId"))?.takeIf { it.getString("boardId") == board.getString("id") }
            if (share != null && share.isNull("revokedAt")) store.update(req.tenant, "board_shares", share.getString("id"), JSONObject().put("revokedAt", now()))
            ok(JSONObject().put("revoked", share != null))
        }

        route("GET", "/api/l/{publicId}/export") { req ->
            val board = byPublicId(req)
            val completed = req.query("completed") == "1"
            val todo = req.query("todo") == "1"
            val lines = listOf("seq,text,status,priority,due,tags,completed") + items(board)
                .filter { if (it.isNull("completedAt")) todo else completed }
                .map { i -> listOf(i.getInt("seq").toString(), i.getString("text"), i.optString("status").takeUnless { i.isNull("status") }.orEmpty(),
                    i.getString("priority"), i.optString("due").takeUnless { i.isNull("due") }.orEmpty(),
                    i.getJSONArray("tags").let { t -> (0 until t.length()).joinToString("|") { t.getString(it) } },
                    if (i.isNull("completedAt")) "" else "yes").joinToString(",", transform = ::csvQuote) }
            Response(200, lines.joinToString("\r\n").toByteArray(), "text/csv")
        }

        route("POST", "/api/l/{publicId}/items/import") { req ->
            var board = byPublicId(req)
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            val table = csvRows(req.json.optString("csv"))
            val header = table.firstOrNull()?.map { it.trim().lowercase() }.orEmpty()
            val column = header.indexOf("text")
            val rows = (if (column >= 0) table.drop(1) else table).map { it.getOrNull(maxOf(column, 0)).orEmpty().trim() }.filter { it.isNotEmpty() }
            var imported = 0
            var stopped: String? = null
            for (text in rows) {
                if (text.length > 100_000) { stopped = "TEXT_TOO_LONG"; break }
                if (board.getJSONArray("items").length() >= 1000) { stopped = "LIST_FULL"; break }
                addTask(req, board, JSONObject().put("text", text))
                board = board(req, board.getString("id"))
                imported++
            }
            Response(200, JSONObject().put("ok", true).put("", true).put("data", JSONObject().put("imported", imported)
                .put("stopped", stopped ?: JSONObject.NULL)).put("requestId", newId("req")).toString().toByteArray())
        }

        route("GET", "/api/l/{publicId}/items/{seq}/comments") { req ->
            val board = byPublicId(req)
            task(board, req.param("seq"))
            ok(JSONObject().put("comments", JSONArray(store.all(req.tenant, "board_comments") {
                it.getString("boardId") == board.getString("id") && it.getInt("seq").toString() == req.param("seq")
            }.reversed().map { c -> JSONObject().put("id", c.getString("id")).put("author", c.getString("author"))
                .put("body", c.getString("body")).put("createdAt", c.getString("createdAt")) })))
        }

        route("POST", "/api/l/{publicId}/items/{seq}/comments") { req ->
            val board = byPublicId(req)
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            val seq = task(board, req.param("seq")).getInt("seq")
            val body = req.json.optString("body").trim()
            if (body.isEmpty() || body.length > 5_000) badRequest("Write a comment of 1 to 5,000 characters.")
            val mentions = req.json.optJSONArray("mentionUserIds") ?: JSONArray()
            val withheld = (0 until mentions.length()).count { AuthRoutes.accounts[mentions.optString(it)]?.workspaces?.any { w -> w.id == req.tenant } != true }
            val comment = store.create(req.tenant, "board_comments", JSONObject().put("boardId", board.getString("id")).put("seq", seq)
                .put("author", req.user.name).put("body", body))
            activity(req, board, "comment", null, seq)
            ok(JSONObject().put("comment", JSONObject().put("id", comment.getString("id")).put("author", comment.getString("author"))
                .put("body", body).put("createdAt", comment.getString("createdAt"))).put("withheldMentionCount", withheld))
        }

        route("GET", "/api/l/{publicId}/activity") { req ->
            val board = byPublicId(req)
            ok(JSONObject().put("activity", JSONArray(store.all(req.tenant, "board_activity") { it.getString("boardId") == board.getString("id") }
                .take(50).map { a -> JSONObject().put("actor", a.getString("actor")).put("action", a.getString("action"))
                    .put("field", a.opt("field")).put("itemSeq", a.opt("itemSeq")).put("createdAt", a.getString("createdAt")) })))
        }

        route("GET", "/api/l/{publicId}/items/{seq}/attachments") { req ->
            val board = byPublicId(req)
            val seq = task(board, req.param("seq")).getInt("seq")
            ok(JSONObject().put("attachments", JSONArray(store.all(req.tenant, "board_attachments") {
                it.getString("boardId") == board.getString("id") && it.getInt("seq") == seq
            }.reversed().map(::attachmentJson))))
        }

        route("GET", "/api/attachments/{id}/download") { req ->
            val file = store.get(req.tenant, "board_attachments", req.param("id")) ?: notFound("attachment")
            val expires = Instant.now().plusSeconds(300)
            val token = randomToken(18)
            store.update(req.tenant, "board_attachments", file.getString("id"), JSONObject().put("token", token).put("tokenExpiresAt", expires.toString()))
            ok(JSONObject().put("url", "https://uploads.private.blob.vercel-storage.com/${file.getString("pathname")}?token=$token")
                .put("expiresAt", expires.toString()))
        }

        route("DELETE", "/api/attachments/{id}") { req ->
            val file = store.get(req.tenant, "board_attachments", req.param("id")) ?: notFound("attachment")
            val board = board(req, file.getString("boardId"))
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            store.delete(req.tenant, "board_attachments", file.getString("id"))
            blobs.remove(file.getString("pathname"))
            ok(JSONObject().put("deleted", true))
        }

        route("POST", "/api/attachments/upload_url") { req ->
            val body = req.json
            val board = byPublicIdOf(req, body.optString("publicId"))
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            task(board, body.optInt("seq").toString())
            val filename = body.optString("filename").takeIf { it.isNotBlank() && it.length <= 180 } ?: badRequest("Name the file.")
            val size = body.optLong("size", -1).takeIf { it in 0..26_214_400 } ?: badRequest("The file is larger than 25 MB.")
            val key = "${req.tenant}/${UUID.randomUUID()}-${filename.replace(' ', '-')}"
            val expires = Instant.now().plusSeconds(600)
            val claims = JSONObject().put("pathname", key).put("allowedContentTypes", JSONArray().put(body.optString("contentType")))
                .put("maximumSizeInBytes", size).put("validUntil", expires.toEpochMilli()).put("addRandomSuffix", false).put("allowOverwrite", false)
            val envelope = randomToken(16) + "." + Base64.getEncoder().encodeToString(claims.toString().toByteArray())
            val token = "vercel_blob_client_store1_" + Base64.getEncoder().encodeToString(envelope.toByteArray())
            ok(JSONObject().put("upload", JSONObject().put("kind", "vercel_blob").put("key", key).put("token", token)
                .put("expiresAt", expires.toString())))
        }

        // The Blob storage host: one PUT, or the multipart create / upload / complete steps.
        route("PUT", "/api/blob", auth = false) { req ->
            val claims = blobClaims(req)
            // Only the size claim is enforced here: the grant's allowedContentTypes is ignored and
            // any x-content-type is stored, whereas Vercel Blob rejects an upload whose content
            // type the client token does not allow.
            if (req.body.size > claims.getLong("maximumSizeInBytes")) badRequest("The file is larger than its grant.")
            blobs[claims.getString("pathname")] = req.body
            Response(200, JSONObject().put("pathname", claims.getString("pathname")).put("contentType", req.header("x-content-type")).toString().toByteArray())
        }
        route("POST", "/api/blob/mpu", auth = false) { req ->
            val claims = blobClaims(req)
            val reply = when (req.header("x-mpu-action")) {
                "create" -> JSONObject().put("uploadId", randomToken(12).also { parts[it] = sortedMapOf() }).put("key", claims.getString("pathname"))
                "upload" -> {
                    val id = req.header("x-mpu-upload-id").orEmpty()
                    (parts[id] ?: notFound("upload"))[req.header("x-mpu-part-number")?.toIntOrNull() ?: badRequest("Number the part.")] = req.body
                    JSONObject().put("etag", randomToken(8))
                }
                "complete" -> {
                    val id = req.header("x-mpu-upload-id").orEmpty()
                    // Parts are joined in ascending part-number order from the sorted map, and the
                    // completion request's body and the etags handed out earlier are never read,
                    // unlike Vercel Blob, which builds the file from the part list the client
                    // sends on completion.
                    blobs[claims.getString("pathname")] = (parts.remove(id) ?: notFound("upload")).values.fold(ByteArray(0)) { a, b -> a + b }
                    JSONObject().put("pathname", claims.getString("pathname"))
                }
                else -> badRequest("Unknown multipart step.")
            }
            Response(200, reply.toString().toByteArray())
        }
        // The private blob host, where a download capability points.
        route("GET", "/files/{tenant}/{id}/{file}", auth = false) { req ->
            val pathname = "files/${req.param("tenant")}/${req.param("id")}/${req.param("file")}"
            val file = store.get(req.param("tenant"), "board_attachments", req.param("id"))
            if (file == null || file.optString("token") != req.query("token") ||
                Instant.parse(file.optString("tokenExpiresAt", Instant.EPOCH.toString())) < Instant.now()) throw ApiError(403, "forbidden", "This link expired.")
            Response(200, blobs[pathname] ?: notFound("file"), "application/octet-stream")
        }

        route("POST", "/api/attachments") { req ->
            val body = req.json
            val board = byPublicIdOf(req, body.optString("publicId"))
            if (!writable(req, board)) throw ApiError(403, "forbidden", "This board is not writable.")
            val seq = task(board, body.optInt("seq").toString()).getInt("seq")
            val bytes = blobs.remove(body.optString("blobUrl")) ?: throw ApiError(409, "UPLOAD_MISSING", "The uploaded file was not found.")
            if (bytes.size.toLong() != body.optLong("size")) throw ApiError(409, "UPLOAD_SIZE_MISMATCH", "The uploaded file has another size.")
            ok(JSONObject().put("attachment", attachmentJson(attach(req.tenant, board, seq, body.optString("filename"), body.optString("contentType"), bytes))))
        }

        route("POST", "/api/task_projects") { req ->
            val name = req.json.optString("name").trim()
            if (name.length !in 1..300) badRequest("Enter a project name of 1 to 300 characters.")
            ok(JSONObject().put("project", store.create(req.tenant, "task_projects", JSONObject().put("name", name)
                .put("version", 1).put("archived", false).put("archivedAt", JSONObject.NULL))))
        }

        route("PATCH", "/api/task_projects/{id}") { req ->
            val project = store.get(req.tenant, "task_projects", req.param("id")) ?: notFound("project")
            if (req.json.optInt("version") != project.getInt("version")) throw ApiError(409, "VERSION_CONFLICT", "The project changed. Refresh and try again.")
            val archived = req.json.optBoolean("archived")
            ok(JSONObject().put("project", store.update(req.tenant, "task_projects", project.getString("id"), JSONObject()
                .put("version", project.getInt("version") + 1).put("archived", archived)
                .put("archivedAt", if (archived) now() else JSONObject.NULL))))
        }

        operation("boardAttachment") { a ->
            val board = store.all(a[0], "boards") { it.optString("publicId") == a[1] }.first()
            attach(a[0], board, a[2].toInt(), a[3], a[4], a[5].toByteArray()).getString("id")
        }
    }

    private fun StandInServer.byPublicIdOf(req: Request, publicId: String) =
        store.all(req.tenant, "boards") { it.optString("publicId") == publicId }.firstOrNull() ?: notFound("board")
}
