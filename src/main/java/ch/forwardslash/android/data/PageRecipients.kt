/*
 * Parses and validates the server's page-recipient payloads and builds or checks recipient
 * commands for a page. Small JSONObject readers enforce exact JSON types, and the public parsers
 * wrap all checks in runCatching, so any malformed field turns the whole result into null or
 * false. Commands come from parsePageRecipientCommand, which validates them through
 * pageRecipientRequest. canStartPageRecipientCommand gates them against the loaded
 * NativePageRecipients. pageRecipientReceiptConfirmed then checks the server reply against the
 * command that was sent.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts only a JSON string: a number or boolean under the key fails just like a missing key, and
 * error(key) throws with the key name as the message.
 */
private fun JSONObject.recipientText(key: String): String =
    opt(key) as? String ?: error(key)

/**
 * The id is passed through teamItemSegment and that result is discarded, so the raw text is
 * returned unchanged.
 */
private fun JSONObject.recipientId(key: String): String =
    recipientText(key).also { teamItemSegment(it) }

private fun JSONObject.recipientNullableText(key: String): String?
{
    // The key must be present even when its value is null, so an omitted field fails while an
    // explicit null yields null.
    require(has(key))
    return if (isNull(key)) null else recipientText(key)
}

private fun JSONObject.recipientNullableId(key: String): String? =
    recipientNullableText(key)?.also { teamItemSegment(it) }

private fun JSONObject.recipientBool(key: String): Boolean =
    opt(key) as? Boolean ?: error(key)

/**
 * Instant.parse is used only as a format check; the original string is kept, and later code
 * compares updatedAt values by exact string equality.
 */
private fun JSONObject.recipientDate(key: String): String =
    recipientText(key).also { Instant.parse(it) }

fun safePageRecipientUrl(
    value: String,
    pageId: String,
    token: String,
): String? = runCatching {
    val recipientPageId = pageId.also(::pagePath)
    // Tokens must be 16 to 128 characters drawn from letters, digits, underscore and hyphen.
    require(token.matches(Regex("[A-Za-z0-9_-]{16,128}")))
    val uri = URI(value)
    val expectedPath = "/p/$recipientPageId/$token"
    // The value must be https with a host, and must carry no user info, query or fragment. Its
    // path must equal exactly "/p/<pageId>/<token>", so a trailing slash or any query string makes
    // the result null.
    require(
        uri.scheme == "https" &&
            !uri.host.isNullOrEmpty() &&
            uri.userInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.path == expectedPath,
    )
    value
}.getOrNull()

private fun parsePagePersonalAsset(row: JSONObject): PagePersonalAsset
{
    // The key set must match exactly, so an extra key such as "id" rejects the asset.
    require(row.keys().asSequence().toSet() == setOf("kind", "value"))
    val kind = row.recipientText("kind")
    val value = row.recipientText("value")
    // Text may be up to 20,000 characters and a video value up to 2,048, and neither may be blank.
    require(
        kind in setOf("text", "video") && value.isNotBlank() &&
            value.length <= if (kind == "text") 20_000 else 2_048,
    )
    if (kind == "video") require(safePageImageUrl(value))
    else
    {
        // Text must still contain something visible once tags, non-breaking
        // space entities and invisible whitespace are stripped.
        val visibleWithoutMarkup = value.replace(Regex("<[^>]+>"), "")
            .replace(
                Regex(
                    "&(?:amp;)?(?:nbsp|#160|#x0*a0|#8203|#x200b);",
                    RegexOption.IGNORE_CASE,
                ),
                " ",
            )
            .replace(Regex("[\\s\\u00a0\\u200b-\\u200d\\ufeff]"), "")
        // For example "<p>&nbsp;</p>" strips to an empty string and is rejected. The entity
        // pattern also matches the double-escaped "&amp;nbsp;" form.
        require(visibleWithoutMarkup.isNotEmpty())
    }
    return PagePersonalAsset(kind, value)
}

private fun parsePageRecipient(
    row: JSONObject,
    pageId: String,
    withViews: Boolean,
): NativePageRecipient
{
    // The token is read first because it is needed to validate the url below. A url that fails
    // that check is stored as null and does not reject the row.
    val token = row.recipientText("token")
    // Every tokenValues entry must be a string, or the row fails.
    val tokenValues = row.getJSONObject("tokenValues")
        .let { values -> values.keys().asSequence().associateWith(values::recipientText) }
    require(row.has("personalAsset"))
    val personal =
        if (row.isNull("personalAsset")) null
        else parsePagePersonalAsset(row.getJSONObject("personalAsset"))
    // The hasPersonal flag must agree with whether personalAsset is null.
    require(row.recipientBool("hasPersonal") == (personal != null))
    val views =
        if (withViews)
        {
            val raw = row.opt("views") as? Number ?: error("views")
            // Views must be a non-negative whole number: 3.0 becomes 3 and passes, while 3.5
            // becomes 3, its double no longer matches, and it fails.
            raw.toInt().also { require(it >= 0 && it.toDouble() == raw.toDouble()) }
        }
        else null
    return NativePageRecipient(
        row.recipientId("id"),
        row.recipientNullableId("contactId"),
        row.recipientNullableId("campaignId"),
        safePageRecipientUrl(row.recipientText("url"), pageId, token),
        tokenValues,
        personal,
        row.recipientBool("revoked"),
        row.recipientDate("createdAt"),
        row.recipientDate("updatedAt"),
        views,
    )
}

/**
 * Returns null if any row, token or uniqueness check fails; no partial list is produced.
 */
fun parseNativePageRecipients(
    response: ApiResponse,
    pageId: String,
): NativePageRecipients? = runCatching {
    val currentPageId = pageId.also(::pagePath)
    // Only the boolean true passes here, and a null body yields null, which also fails. That makes
    // the body!! below non-null.
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val rows = data.getJSONArray("recipients")
    val recipients = (0 until rows.length()).map { index ->
        parsePageRecipient(
            rows.getJSONObject(index),
            currentPageId,
            withViews = true,
        )
    }
    // Duplicate recipient ids reject the whole response.
    require(recipients.map(NativePageRecipient::id).distinct().size == recipients.size)
    val tokenRows = data.getJSONArray("tokens")
    val tokens = (0 until tokenRows.length()).map { index ->
        tokenRows.getJSONObject(index).let { row ->
            PageMergeToken(
                row.recipientText("key"),
                row.recipientText("label"),
                row.recipientText("fallback"),
            )
        }
    }
    // Merge-token keys must also be unique.
    require(tokens.map(PageMergeToken::key).distinct().size == tokens.size)
    NativePageRecipients(currentPageId, recipients, tokens)
}.getOrNull()

fun pageRecipientGeneratePayload(
    contactIds: List<String>,
    campaignId: String?,
    refreshExisting: Boolean,
): JSONObject
{
    // Requires 1 to 1,000 contact ids with no duplicates.
    require(contactIds.isNotEmpty() && contactIds.size <= 1_000 &&
        contactIds.distinct().size == contactIds.size)
    contactIds.forEach(::teamItemSegment)
    campaignId?.let(::teamItemSegment)
    // Ids are sorted so the same set always serializes the same way, for example ["b","a"] becomes
    // ["a","b"].
    return JSONObject()
        .put("contactIds", JSONArray(contactIds.sorted()))
        .put("campaignId", campaignId ?: JSONObject.NULL)
        .put("refreshExisting", refreshExisting)
}

fun pageRecipientRequest(command: PageRecipientCommand): PageRequest
{
    // The idempotency key is checked before the action is, for every command.
    validateIdempotencyKey(command.key)
    val base = "${pagePath(command.pageId)}/recipients"
    return when (command.action)
    {
        "generate" ->
        {
            require(command.id == null && command.previousUpdatedAt == null)
            val payload = JSONObject(requireNotNull(command.payload))
            require(
                payload.keys().asSequence().toSet() ==
                    setOf("contactIds", "campaignId", "refreshExisting"),
            )
            val contactIds = payload.getJSONArray("contactIds").let { ids ->
                (0 until ids.length()).map { index ->
                    ids.get(index) as? String ?: error("contact")
                }
            }
            val campaignId = payload.recipientNullableId("campaignId")
            val refreshExisting = payload.recipientBool("refreshExisting")
            // Called for validation only; the request body is the command's payload as given, not
            // this rebuilt, sorted copy.
            pageRecipientGeneratePayload(contactIds, campaignId, refreshExisting)
            PageRequest("POST", base, payload)
        }
        "personalize", "revoke" ->
        {
            require(command.previousUpdatedAt != null)
            // previousUpdatedAt must be a parseable instant for personalize and revoke.
            Instant.parse(command.previousUpdatedAt)
            val path = "$base/${teamItemSegment(requireNotNull(command.id))}"
            if (command.action == "revoke")
            {
                require(command.payload == null)
                PageRequest("DELETE", path, null)
            }
            else
            {
                // Personalize sends a payload whose only key is personalAsset, and that asset must
                // pass the same checks used when parsing rows.
                val payload = JSONObject(requireNotNull(command.payload))
                require(payload.keys().asSequence().toSet() == setOf("personalAsset"))
                parsePagePersonalAsset(payload.getJSONObject("personalAsset"))
                PageRequest("PATCH", path, payload)
            }
        }
        else -> throw IllegalArgumentException("Failed requirement.")
    }
}

/**
 * The command is built from the JSON and then run through pageRecipientRequest, so only commands
 * that can produce a request are returned.
 */
fun parsePageRecipientCommand(json: String?): PageRecipientCommand? = runCatching {
    val row = JSONObject(requireNotNull(json))
    PageRecipientCommand(
        row.recipientText("action"),
        row.recipientId("pageId"),
        row.recipientNullableId("id"),
        row.recipientNullableText("payload"),
        row.recipientNullableText("previousUpdatedAt"),
        row.recipientText("key"),
    ).also(::pageRecipientRequest)
}.getOrNull()

fun canStartPageRecipientCommand(
    command: PageRecipientCommand,
    page: NativePageRecipients?,
    fresh: Boolean,
    hasPending: Boolean,
): Boolean
{
    // Cheap gates run first: the data must be fresh, nothing may be pending, and the loaded page
    // must be the command's page.
    if (!fresh || hasPending || page == null || page.pageId != command.pageId) return false
    if (runCatching { pageRecipientRequest(command) }.isFailure) return false
    if (command.action == "generate")
    {
        val payload = JSONObject(requireNotNull(command.payload))
        // Without refreshExisting, a generate command needs no per-recipient check.
        if (!payload.recipientBool("refreshExisting")) return true
        val ids = payload.getJSONArray("contactIds").let { array ->
            (0 until array.length()).map(array::getString).toSet()
        }
        val campaignId = payload.recipientNullableId("campaignId")
        // A refresh is blocked if any targeted contact already has a revoked recipient in the same
        // campaign. For example, contact c1 revoked with a null campaign blocks a refresh of c1
        // with a null campaignId.
        return page.recipients.none {
            it.contactId in ids && it.campaignId == campaignId && it.revoked
        }
    }
    // Personalize and revoke need a live recipient whose updatedAt string equals the command's
    // previousUpdatedAt exactly.
    return page.recipients.any {
        it.id == command.id && !it.revoked && it.updatedAt == command.previousUpdatedAt
    }
}

fun pageRecipientReceiptConfirmed(
    response: ApiResponse,
    command: PageRecipientCommand,
): Boolean = runCatching {
    // The command is revalidated first; any exception in the block yields false.
    pageRecipientRequest(command)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    when (command.action)
    {
        "revoke" -> data.opt("revoked") == command.id
        "generate" ->
        {
            val payload = JSONObject(requireNotNull(command.payload))
            val sent = payload.getJSONArray("contactIds").let { array ->
                (0 until array.length()).map(array::getString).toSet()
            }
            val rows = data.getJSONArray("recipients")
            val recipients = (0 until rows.length()).map { index ->
                parsePageRecipient(
                    rows.getJSONObject(index),
                    command.pageId,
                    withViews = false,
                )
            }
            val returned = recipients.mapNotNull { it.contactId }.toSet()
            // The set check and the count check work together. If {a,b} is sent and a, b, a come
            // back, the sets match but 3 ≠ 2, so it fails. Rows with a null contactId still count
            // toward the size.
            returned == sent && recipients.size == sent.size &&
                recipients.map { it.id }.distinct().size == recipients.size &&
                recipients.all {
                    !it.revoked &&
                        it.campaignId == payload.recipientNullableId("campaignId")
                }
        }
        else ->
        {
            val recipient = parsePageRecipient(
                data.getJSONObject("recipient"),
                command.pageId,
                withViews = false,
            )
            val sent = parsePagePersonalAsset(
                JSONObject(requireNotNull(command.payload))
                    .getJSONObject("personalAsset"),
            )
            // A reply with no personal asset throws here, which becomes false.
            val personal = requireNotNull(recipient.personal)
            // Text values are only compared by kind; other kinds must match the trimmed value.
            recipient.id == command.id &&
                !recipient.revoked && personal.kind == sent.kind &&
                (sent.kind == "text" || personal.value == sent.value.trim())
        }
    }
}.getOrDefault(false)

/**
 * Each campaign needs a non-blank name and a unique id. archivedAt, when present, must be an
 * instant, and a null archivedAt marks the choice active.
 */
fun parsePageRecipientCampaigns(response: ApiResponse): List<PageReferenceChoice>? =
    runCatching {
        require(response.isSuccess && response.body?.opt("ok") == true)
        val rows = response.body!!.getJSONObject("data").getJSONArray("campaigns")
        (0 until rows.length()).map { index ->
            rows.getJSONObject(index).let { row ->
                val archivedAt = row.recipientNullableText("archivedAt")
                if (archivedAt != null) Instant.parse(archivedAt)
                val name = row.recipientText("name").also { require(it.isNotBlank()) }
                PageReferenceChoice(
                    row.recipientId("id"),
                    name,
                    row.recipientText("status"),
                    archivedAt == null,
                )
            }
        }.also { require(it.map(PageReferenceChoice::id).distinct().size == it.size) }
    }.getOrNull()
