/*
 * Parses, filters, edits and saves workspace templates and snippets against their JSON API.
 * Library and detail responses pass through templateData and parseTemplateItem, and any failure
 * becomes null. Edits go from an item to a draft, then to a command, and then to a request that
 * re-checks every rule before sending. The canStart, canConfirm and canRelease gates decide when a
 * command may run. parseNativeTemplateReceipt then checks that the server echoed exactly what was
 * sent, and the preview and tag helpers support the editor.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONObject

/**
 * Only these merge tags may be inserted by insertNativeTemplateTag, and nativeTemplatePreviewBody
 * supplies a sample value for each of their paths.
 */
val NATIVE_TEMPLATE_TAGS = listOf(
    "{{contact.name}}",
    "{{contact.first_name}}",
    "{{company.name}}",
    "{{sender.name}}"
)

/**
 * A missing key, an explicit JSON null or a non-string value all throw IllegalStateException
 * carrying the key, because opt yields null or JSONObject.NULL and neither casts to String.
 */
private fun JSONObject.text(key: String) = opt(key) as? String ?: throw IllegalStateException(key)
/**
 * The key must be present, but an explicit JSON null is accepted and returned as null.
 */
private fun JSONObject.nullableText(key: String): String? {
    require(has(key))
    return if (isNull(key)) null else text(key)
}

private fun parseTemplateItem(raw: JSONObject, workspaceId: String, source: String): NativeTemplateItem {
    require(source in setOf("template", "snippet"))
    // Snippet rows name the workspace field in snake_case and template rows in camelCase, and a
    // row from another workspace is rejected.
    val tenantKey = if (source == "snippet") "tenant_id" else "tenantId"
    require(raw.text(tenantKey) == workspaceId)
    val id = templateId(raw.text("id"))
    // Snippets never carry a use count, and for templates an absent or null usedCount also gives
    // null.
    val uses = if (source == "snippet" || !raw.has("usedCount") || raw.isNull("usedCount")) {
        null
    } else {
        val value = raw.opt("usedCount") as? Number ?: throw IllegalStateException("usedCount")
        val whole = value.toDouble()
        // The abs check also rejects NaN and infinities, since any comparison with NaN is false;
        // 3.0 becomes 3, while 3.5, -1 or 2^31 are rejected.
        require(abs(whole) <= Double.MAX_VALUE && whole >= 0 && whole <= Int.MAX_VALUE && whole == floor(whole))
        whole.toInt()
    }
    if (source == "snippet") {
        // Snippet rows get the fixed kind "snippet", read their body from body_md, and leave every
        // template-only field null.
        return NativeTemplateItem(
            source,
            id,
            "snippet",
            raw.nullableText("name"),
            null,
            raw.nullableText("body_md"),
            null,
            null,
            null
        )
    }
    // The timestamp must be well-formed, but archived templates are rejected.
    val archivedAt = raw.nullableText("archivedAt")
    if (archivedAt != null) Instant.parse(archivedAt)
    require(archivedAt == null)
    // shared must be a real JSON boolean, so a missing or string value throws.
    val shared = raw.opt("shared") as? Boolean ?: throw IllegalStateException("shared")
    return NativeTemplateItem(
        source,
        id,
        raw.text("kind"),
        raw.nullableText("name"),
        raw.nullableText("subject"),
        raw.nullableText("bodyMd"),
        raw.nullableText("senderDefault"),
        shared,
        uses
    )
}

/**
 * ok must be the boolean true, not just truthy; a failed status, missing body or any other ok
 * value throws, which the runCatching callers turn into null.
 */
private fun templateData(response: ApiResponse): JSONObject {
    require(response.isSuccess && response.body?.opt("ok") == true)
    return response.body!!.getJSONObject("data")
}

/**
 * The id is limited to 100 characters and must also pass teamItemSegment, whose exceptions
 * propagate; the id itself is returned unchanged.
 */
private fun templateId(value: String): String {
    require(value.length <= 100)
    teamItemSegment(value)
    return value
}

/**
 * All or nothing: one malformed or foreign row, or a missing array, makes the whole result null
 * rather than a partial list.
 */
fun parseNativeTemplateLibrary(response: ApiResponse, workspaceId: String, source: String): List<NativeTemplateItem>? = runCatching {
    require(source in setOf("template", "snippet"))
    val key = if (source == "template") "templates" else "snippets"
    val rows = templateData(response).getJSONArray(key)
    val values = (0 until rows.length()).map { parseTemplateItem(rows.getJSONObject(it), workspaceId, source) }
    // Duplicate ids reject the library, so later lookups by id stay unambiguous.
    require(values.map { it.id }.distinct().size == values.size)
    values
}.getOrNull()

/**
 * Detail responses are always parsed as templates, and the returned id must equal the requested
 * one.
 */
fun parseNativeTemplateDetail(response: ApiResponse, workspaceId: String, id: String): NativeTemplateItem? = runCatching {
    val template = templateData(response).getJSONObject("template")
    val item = parseTemplateItem(template, workspaceId, "template")
    require(item.id == templateId(id))
    item
}.getOrNull()

/**
 * Kind must be one of the four listed filters, and the trimmed query matches name or subject
 * case-insensitively. Sorting puts named items before unnamed ones, since false sorts before true.
 * Names then compare trimmed and case-insensitively, then kinds compare, then identity breaks
 * ties. For example, names "beta", null and "Alpha" sort as Alpha, beta, unnamed.
 */
fun filterNativeTemplateLibrary(items: List<NativeTemplateItem>, kind: String, query: String): List<NativeTemplateItem> {
    require(kind in setOf("all", "email", "sms", "snippet"))
    val needle = query.trim()
    return items.filter {
        (kind == "all" || it.kind == kind) &&
            (needle.isEmpty() || (it.name ?: "").contains(needle, true) || (it.subject ?: "").contains(needle, true))
    }.sortedWith(
        compareBy<NativeTemplateItem> { it.name?.trim().isNullOrEmpty() }
            .thenComparator { a, b ->
                String.CASE_INSENSITIVE_ORDER.compare((a.name ?: "").trim(), (b.name ?: "").trim())
            }
            .thenComparator { a, b ->
                val order = listOf("email", "sms", "snippet")
                // indexOf gives -1 for a kind outside the list, so such items sort ahead of email.
                order.indexOf(a.kind).compareTo(order.indexOf(b.kind))
            }
            .thenBy { it.identity }
    )
}

/**
 * Null fields become empty strings, and the item is kept as the original so that
 * nativeTemplateChanges can diff against it.
 */
fun nativeTemplateDraft(item: NativeTemplateItem): NativeTemplateDraft =
    NativeTemplateDraft(item.source, item.kind, item, item.name.orEmpty(), item.subject.orEmpty(), item.body.orEmpty())

fun newNativeTemplateDraft(kind: String): NativeTemplateDraft {
    require(kind in setOf("email", "sms", "snippet"))
    // The source follows from the kind, and with no original every field will be sent on save.
    return NativeTemplateDraft(if (kind == "snippet") "snippet" else "template", kind, null, "", "", "")
}

/**
 * Only changed fields are sent for an edit, and all fields for a new draft. Comparing against
 * orEmpty treats a stored null and an empty draft field as equal. Length limits throw
 * IllegalArgumentException with user-facing messages, as does an edit with no changes.
 */
fun nativeTemplateChanges(draft: NativeTemplateDraft): JSONObject {
    require(draft.source in setOf("template", "snippet") && draft.kind in setOf("email", "sms", "snippet"))
    val original = draft.original
    require(original == null || (original.source == draft.source && original.kind == draft.kind))
    val snippet = draft.source == "snippet"
    require(snippet == (draft.kind == "snippet"))
    val changes = JSONObject()
    if (original == null || draft.name != original.name.orEmpty()) {
        if (draft.name.length > 200) throw IllegalArgumentException("Use up to 200 characters for the name.")
        changes.put("name", draft.name)
    }
    if (!snippet && (original == null || draft.subject != original.subject.orEmpty())) {
        if (draft.subject.length > 10_000) throw IllegalArgumentException("Use up to 10,000 characters for a subject in the native editor.")
        changes.put("subject", draft.subject)
    }
    if (original == null || draft.body != original.body.orEmpty()) {
        if (draft.body.length > 200_000) throw IllegalArgumentException("Use up to 200,000 characters for the body in the native editor.")
        changes.put(if (snippet) "body_md" else "bodyMd", draft.body)
    }
    // kind is sent only when creating a template, never on updates or for snippets.
    if (original == null && !snippet) changes.put("kind", draft.kind)
    if (changes.length() <= 0) throw IllegalArgumentException("Change saved content before saving.")
    return changes
}

fun nativeTemplateSaveCommand(draft: NativeTemplateDraft): NativeTemplateCommand {
    val payload = nativeTemplateChanges(draft).toString()
    // Creates and template updates carry an idempotency key and snippet updates do not, which
    // matches the rule nativeTemplateRequest enforces. attempt is fresh on every call.
    val needsKey = draft.original == null || draft.source == "template"
    return NativeTemplateCommand(
        action = if (draft.original == null) "create" else "update",
        source = draft.source,
        kind = draft.original?.rawKind ?: draft.kind,
        original = draft.original,
        payload = payload,
        key = if (needsKey) UUID.randomUUID().toString() else null,
        attempt = UUID.randomUUID().toString()
    )
}

/**
 * Deletes carry no payload and no key, as nativeTemplateRequest requires for that action.
 */
fun nativeTemplateDeleteCommand(item: NativeTemplateItem) =
    NativeTemplateCommand("delete", item.source, item.rawKind, item, null, null, UUID.randomUUID().toString())

/**
 * Rebuilds and re-validates the HTTP request from a command. Existing items get their id appended
 * as a path segment. Deletes use DELETE with no body, creates use POST to the collection and
 * updates use PATCH.
 */
fun nativeTemplateRequest(command: NativeTemplateCommand): PageRequest {
    require(command.source in setOf("template", "snippet"))
    validateIdempotencyKey(command.attempt)
    val snippet = command.source == "snippet"
    val original = command.original
    require(original == null || (original.source == command.source && original.rawKind == command.kind))
    original?.let { templateId(it.id) }
    val base = if (snippet) "/api/snippets" else "/api/templates"
    val target = "$base${original?.let { "/${teamItemSegment(it.id)}" }.orEmpty()}"
    if (command.action == "delete") {
        require(original != null && command.payload == null && command.key == null)
        return PageRequest("DELETE", target, null)
    }
    require(command.action in setOf("create", "update") && (command.action == "create") == (original == null))
    // A key is present exactly when creating, or when updating a template.
    require((command.key != null) == (original == null || !snippet))
    command.key?.let(::validateIdempotencyKey)
    val payload = JSONObject(requireNotNull(command.payload))
    val scalarFields = if (snippet) {
        setOf("name", "body_md")
    } else {
        setOf("name", "subject", "bodyMd") + if (original == null) setOf("kind") else emptySet()
    }
    // The payload must be non-empty, use only the allowed keys and hold only string values, and
    // kind is allowed only on a template create.
    require(payload.length() > 0 && payload.keys().asSequence().all { it in scalarFields && payload.opt(it) is String })
    require(!payload.has("name") || payload.getString("name").length <= 200)
    require(!payload.has("subject") || payload.getString("subject").length <= 10_000)
    require(listOf("bodyMd", "body_md").all { !payload.has(it) || payload.getString(it).length <= 200_000 })
    // A template create must carry a kind equal to the command kind, and that kind must be email
    // or sms.
    require(original != null || snippet || (payload.opt("kind") == command.kind && command.kind in setOf("email", "sms")))
    require(!snippet || command.kind == "snippet")
    return PageRequest(if (original == null) "POST" else "PATCH", target, payload)
}

fun canStartNativeTemplateCommand(
    command: NativeTemplateCommand,
    items: List<NativeTemplateItem>?,
    fresh: Boolean,
    hasPending: Boolean
): Boolean {
    // No command starts on stale or unloaded data, or while another one is pending.
    if (!fresh || hasPending || items == null) return false
    if (runCatching { nativeTemplateRequest(command) }.isFailure) return false
    val original = command.original ?: return true
    // Edits and deletes run only if the current list still holds an item with the same identity
    // and the same content as the original, so a concurrent change blocks the command.
    return items.firstOrNull { it.identity == original.identity }?.sameContent(original) == true
}

fun canConfirmNativeTemplateCommand(
    review: NativeTemplateReview?,
    items: List<NativeTemplateItem>?,
    fresh: Boolean,
    hasPending: Boolean,
    visible: Boolean,
    generation: Long
): Boolean = review != null && visible && review.generation == generation &&
    canStartNativeTemplateCommand(review.command, items, fresh, hasPending)

fun canReleaseNativeTemplateHold(
    held: NativeTemplateCommand?,
    review: NativeTemplateReview?,
    fresh: Boolean,
    busy: Boolean,
    visible: Boolean,
    generation: Long
): Boolean = held != null && review != null && review.command == held && review.generation == generation &&
    visible && fresh && !busy

fun parseNativeTemplateReceipt(response: ApiResponse, command: NativeTemplateCommand, workspaceId: String): String? = runCatching {
    // The request is rebuilt so the check below knows exactly which payload was sent.
    val request = nativeTemplateRequest(command)
    val data = templateData(response)
    if (command.action == "delete") {
        // Snippet deletes must report deleted true, while template deletes must report archived
        // with the original id.
        if (command.source == "snippet") require(data.opt("deleted") == true) else require(data.opt("archived") == command.original?.id)
        return@runCatching if (command.source == "snippet") "Snippet deletion acknowledged." else "Template archive acknowledged."
    }
    // The saved row sits under "template" or "snippet", matching the source, and it must keep the
    // same id and kind.
    val row = data.getJSONObject(command.source)
    val saved = parseTemplateItem(row, workspaceId, command.source)
    require(command.original == null || saved.id == command.original.id)
    require(saved.rawKind == command.kind)
    val sent = requireNotNull(request.payload)
    // Every sent field must come back unchanged in the saved row.
    sent.keys().forEach { key ->
        val expected = when (key) {
            "name" -> saved.name
            "subject" -> saved.subject
            "bodyMd", "body_md" -> saved.body
            "kind" -> saved.rawKind
            else -> throw IllegalStateException(key)
        }
        // A stored null compared with a sent "" fails here, so the receipt is rejected and null is
        // returned.
        require(sent.opt(key) == expected)
    }
    "Library content saved. This does not send a message."
}.getOrNull()

/**
 * The sample context fills each path used by NATIVE_TEMPLATE_TAGS.
 */
fun nativeTemplatePreviewBody() = JSONObject().put("context", JSONObject()
    .put("contact", JSONObject().put("name", "Sample contact").put("first_name", "Sample"))
    .put("company", JSONObject().put("name", "Sample company"))
    .put("sender", JSONObject().put("name", "Sample sender")))

fun parseNativeTemplatePreview(response: ApiResponse): NativeTemplatePreview? = runCatching {
    val rendered = templateData(response).getJSONObject("rendered")
    // Both subject and body must be strings; otherwise the preview is null.
    NativeTemplatePreview(rendered.text("subject"), rendered.text("body"))
}.getOrNull()

fun insertNativeTemplateTag(body: String, tag: String, start: Int, end: Int): NativeTemplateInsert {
    require(tag in NATIVE_TEMPLATE_TAGS)
    // The selection ends may come in either order and are clamped into the body. With a
    // 5-character body, start 10 and end 2 give lower 2 and upper 5.
    val lower = minOf(start, end).coerceIn(0, body.length)
    val upper = maxOf(start, end).coerceIn(lower, body.length)
    // A position between the two halves of a surrogate pair is not a boundary.
    fun boundary(index: Int) = index == 0 || index == body.length ||
        !(body[index - 1].isHighSurrogate() && body[index].isLowSurrogate())
    if (!boundary(lower) || !boundary(upper)) {
        throw IllegalArgumentException("Place the cursor at a text boundary before inserting a merge tag.")
    }
    // The selection is replaced and the cursor lands just after the tag. Inserting
    // "{{contact.name}}" (16 characters) at 3 in "Hi !" gives "Hi {{contact.name}}!" with the
    // cursor at 19.
    return NativeTemplateInsert(body.replaceRange(lower, upper, tag).toString(), lower + tag.length)
}
