/*
 * Reads, checks and fingerprints portable page documents, then builds the import or replace
 * request and parses the server's replies. A document passes from readPageDocument, which reads at
 * most 128 KB of strict UTF-8, to parsePageDocumentCandidate, which checks the envelope, page
 * fields, slides and configs and then walks every key. pageDocumentFingerprint hashes a key-sorted
 * canonical form. canStartPageDocumentCommand needs the reviewed fingerprint to match before
 * pageDocumentRequest builds the call, and pageDocumentReceipt checks the reply against the same
 * command. Most parsers return null on any failure rather than throwing.
 */
package ch.forwardslash.android.data

import java.io.InputStream
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Limit on encoded UTF-8 bytes, applied both when reading a stream and when parsing a string; 128
 * * 1024 is 131072.
 */
const val PAGE_DOCUMENT_MAX_BYTES = 128 * 1024

/**
 * Keys are compared after lowercasing, so "ApiKey" or "TOKEN" is refused at any depth; only block
 * ids are exempt.
 */
private val PRIVATE_PAGE_DOCUMENT_KEYS = setOf(
    "id", "pageid", "organizationid", "tenantid", "createdat", "updatedat", "publishedat",
    "createdby", "updatedby", "customdomain", "headcode", "bodycode", "apikey", "token", "secret",
    "password",
)

// Trims ASCII controls \t..\r, Unicode spaces and the byte order mark.
private fun pageDocumentTrim(value: String): String = value.trim {
    // Only the ends are trimmed, so spaces inside the text stay.
    it in '\t'..'\r' || it in '\u2000'..'\u200a' ||
        it in " \u00a0\u1680\u2028\u2029\u202f\u205f\u3000\uFEFF"
}

/**
 * Returns "page:<id>" for an existing page and "create" for null. The result of pagePath is
 * discarded, so the call only serves as a check, and anything it throws reaches the caller.
 */
fun pageDocumentScopeKey(pageId: String?): String =
    pageId?.also(::pagePath)?.let { "page:$it" } ?: "create"

/**
 * Turns an object such as {"create":true,"page:abc":true} into its key set. Any other value, any
 * other key shape or a parse error gives null rather than a partial set.
 */
fun parsePageDocumentHolds(json: String): Set<String>? = try {
    val root = JSONObject(json)
    root.keys().asSequence().onEach {
        require(root.opt(it) == true)
        // A "page:" key passes only if rebuilding it from its id gives the same string.
        require(it == "create" || (it.startsWith("page:") && pageDocumentScopeKey(it.removePrefix("page:")) == it))
    }.toSet()
} catch (e: Throwable) { null }

private fun checkPageDocumentKeys(
    value: Any?,
    depth: Int = 0,
    path: List<String> = emptyList(),
) {
    // Caps nesting at 64 levels; deeper input throws, and parsePageDocumentCandidate turns that
    // into null.
    require(depth <= 64)
    when (value) {
        is JSONObject -> value.keys().asSequence().forEach { key ->
            // Block ids under page.slides[n].config.blocks[m] are allowed despite the private "id" key.
            val blockId =
                key == "id" &&
                    path.size == 6 &&
                    path[0] == "page" &&
                    path[1] == "slides" &&
                    path[2].toIntOrNull() != null &&
                    path[3] == "config" &&
                    path[4] == "blocks" &&
                    path[5].toIntOrNull() != null
            // Checks case-insensitively, so "CreatedAt" lowercases to "createdat" and fails.
            require(key.lowercase(Locale.ROOT) !in PRIVATE_PAGE_DOCUMENT_KEYS || blockId)
            if (blockId) {
                val generated = value.opt(key) as? String
                // A permitted block id must still be a string of 4 to 40 lowercase letters,
                // digits, underscores or hyphens.
                require(generated != null && generated.matches(Regex("[a-z0-9_-]{4,40}")))
            }
            // Object keys and array indexes are both recorded as strings, so an id at
            // page.slides[0].config.blocks[2] arrives with the path [page, slides, 0, config,
            // blocks, 2].
            checkPageDocumentKeys(value.opt(key), depth + 1, path + key)
        }
        is JSONArray -> for (index in 0 until value.length()) {
            checkPageDocumentKeys(value.get(index), depth + 1, path + index.toString())
        }
        is Number -> require(value.toDouble().isFinite())
    }
}

fun readPageDocument(stream: InputStream): PageDocumentCandidate =
    readPageDocument(stream) { true }

/**
 * current is polled before each read and after the loop. Once it returns false the read stops with
 * IllegalStateException, so a replaced selection is never parsed.
 */
fun readPageDocument(stream: InputStream, current: () -> Boolean): PageDocumentCandidate {
    // One extra byte detects documents over the size limit.
    val bytes = ByteArray(PAGE_DOCUMENT_MAX_BYTES + 1)
    var count = 0
    while (count < bytes.size) {
        check(current()) { "The document selection became inactive." }
        val read = stream.read(bytes, count, bytes.size - count)
        if (read >= 0) {
            // A zero-length read is followed by a one-byte read, so the loop either makes progress
            // or reaches end of stream instead of spinning.
            if (read != 0) count += read else {
                val single = stream.read()
                if (single < 0) break
                bytes[count++] = single.toByte()
            }
        } else break
    }
    check(current()) { "The document selection became inactive." }
    // A count of 0 means an empty stream, and PAGE_DOCUMENT_MAX_BYTES + 1 means the buffer filled,
    // so both are refused.
    require(count in 1..PAGE_DOCUMENT_MAX_BYTES) { "Choose a page document no larger than 128 KB." }
    // REPORT makes malformed bytes throw instead of becoming replacement characters.
    val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    val text = decoder.decode(ByteBuffer.wrap(bytes, 0, count)).toString().removePrefix("\uFEFF")
    return parsePageDocumentCandidate(text)
        ?: throw IllegalArgumentException("Choose a forwardslash.page version 1 or 2 JSON file. Full field validation is performed by the server before import.")
}

/**
 * Any exception, including a missing field or a wrong type from the getters, yields null.
 */
fun parsePageDocumentCandidate(json: String): PageDocumentCandidate? = try {
    require(json.toByteArray(Charsets.UTF_8).size in 1..PAGE_DOCUMENT_MAX_BYTES)
    val root = JSONObject(json)
    require(root.keys().asSequence().toSet() == setOf("schema", "version", "page"))
    require(root.opt("schema") == "forwardslash.page")
    require(root.opt("version") is Number)
    // 2.0 passes and is stored as 2 through toInt; 1.5 and 3 are refused.
    val version = (root.opt("version") as Number).toDouble()
    require(version == 1.0 || version == 2.0)
    val page = root.getJSONObject("page")
    require(page.keys().asSequence().all {
        it in setOf("title", "slug", "theme", "seo", "formEmail", "analytics", "slides")
    })
    // A missing or non-string title returns null at once. The trimmed value is the one that is
    // length-checked and stored.
    val title = pageDocumentTrim(page.opt("title") as? String ?: return null)
    val slug = pageDocumentTrim(page.opt("slug") as? String ?: return null)
    require(title.length in 1..200)
    // Accepts lowercase words joined by single hyphens: "my-page" passes, while "-my", "my--page"
    // and "My" fail.
    require(slug.length in 1..100 && slug.matches(Regex("[a-z0-9]+(?:-[a-z0-9]+)*")))
    // getJSONObject is called only so that it throws when an optional theme, seo or analytics
    // value is present but is not an object.
    listOf("theme", "seo", "analytics").forEach { key ->
        if (page.has(key)) page.getJSONObject(key)
    }
    // formEmail may be absent or JSON null; otherwise it must be a string.
    if (page.has("formEmail") && !page.isNull("formEmail")) require(page.opt("formEmail") is String)
    val slides = page.getJSONArray("slides")
    require(slides.length() > 0)
    val keys = mutableSetOf<String>()
    val types = (0 until slides.length()).map { index ->
        val slide = slides.getJSONObject(index)
        require(slide.keys().asSequence().all { it in setOf("key", "type", "config", "background") })
        val slideKey = pageDocumentTrim(slide.opt("key") as? String ?: return null)
        // keys.add returns false for a repeated slide key, so duplicates fail the same require.
        require(slideKey.matches(Regex("[a-z][a-z0-9_-]{0,63}")) && keys.add(slideKey))
        val type = slide.opt("type") as? String ?: return null
        require(type in PAGE_BLOCK_TYPES)
        val config = slide.getJSONObject("config")
        checkPageDocumentV2Config(config)
        if (slide.has("background")) slide.getJSONObject("background")
        type
    }
    // Exactly one hero is allowed and it must come first: [hero, text] passes and [text, hero]
    // fails.
    require(types.first() == "hero" && types.count { it == "hero" } == 1)
    // Runs last, over the whole root, so the private-key and finite-number rules cover every
    // nested value.
    checkPageDocumentKeys(root)
    // Stores the re-serialized root, not the original text.
    PageDocumentCandidate(root.toString(), title, slug, types, version.toInt())
} catch (e: Throwable) { null }

/**
 * The slot rules apply only when "v" is present and the block rules only when "blocks" is present,
 * so a config with neither passes. Violations throw.
 */
fun checkPageDocumentV2Config(config: JSONObject) {
    if (config.has("v")) {
        val v = config.opt("v") as? Number ?: error("version")
        require(v.toDouble().isFinite() && v.toDouble() == 2.0)
        require(config.opt("kind") in setOf(
            "hero", "text", "logos", "testimonial", "video", "photo", "signup", "email",
            "book", "contact", "event", "closing", "custom", "code"))
        // A missing layout gives a null length, which falls outside 1..40.
        require((config.opt("layout") as? String)?.let(::pageDocumentTrim)?.length in 1..40)
        val slots = config.getJSONObject("slots")
        require(slots.keys().asSequence().all {
            it in setOf("eyebrow", "heading", "text", "cta", "secondaryCta", "media", "items")
        })
        listOf("eyebrow" to 300, "heading" to 300, "text" to 20_000).forEach { (key, max) ->
            if (slots.has(key)) require(slots.get(key) is String && slots.getString(key).length <= max)
        }
        if (slots.has("items")) require(slots.getJSONArray("items").length() <= 24)
    }
    if (config.has("blocks")) {
        val blocks = config.getJSONArray("blocks")
        require(blocks.length() <= 24)
        val ids = mutableSetOf<String>()
        for (index in 0 until blocks.length()) {
            val block = blocks.getJSONObject(index)
            val id = block.get("id") as String
            // ids.add rejects an id repeated within one config; the same id may appear again in
            // another slide.
            require(id.matches(Regex("[a-z0-9_-]{4,40}")) && ids.add(id))
            require(block.opt("type") in setOf(
                "eyebrow", "heading", "text", "button", "image", "video", "stat", "logos",
                "quote", "list", "form", "divider"))
        }
    }
}

/**
 * Builds deterministic text with sorted keys, no whitespace and normalized numbers, so documents
 * that differ only in key order or in how a number is written serialize alike.
 */
private fun canonicalPageJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
        org.json.JSONObject.quote(key) + ":" + canonicalPageJson(value.get(key))
    }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
        canonicalPageJson(value.get(index))
    }
    is String -> org.json.JSONObject.quote(value)
    is Boolean -> value.toString()
    is Number -> value.toDouble().also { require(it.isFinite()) }.let {
        // 2, 2.0 and 2.00 all print as "2", and 1e3 prints as "1000".
        BigDecimal.valueOf(it).stripTrailingZeros().toPlainString()
    }
    else -> error("Unsupported JSON value")
}

/**
 * Gives 64 lowercase hex characters. Invalid JSON throws here instead of returning null.
 */
fun pageDocumentFingerprint(json: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(canonicalPageJson(JSONObject(json)).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

fun parsePageDocumentValidation(
    response: ApiResponse,
    candidate: PageDocumentCandidate,
): PageDocumentValidation? = try {
    require(response.isSuccess)
    val envelope = response.body
    require(envelope != null && envelope.opt("ok") == true)
    val data = envelope.getJSONObject("data")
    val valid = data.opt("valid") as? Boolean ?: return null
    val issues = data.getJSONArray("issues")
        .let { array -> (0 until array.length()).map { array.get(it) as? String ?: return null } }
    require(issues.all { it.isNotBlank() })
    // A valid result must carry no issues and echo the candidate's trimmed title; an invalid
    // result must list at least one issue.
    if (valid) {
        require(issues.isEmpty())
        require(data.opt("title") == candidate.title)
    } else {
        require(issues.isNotEmpty())
    }
    PageDocumentValidation(valid, issues)
} catch (e: Throwable) { null }

/**
 * The export carries the document twice, as an object and as a JSON string. Both must parse and
 * have equal fingerprints, and the string form is the one returned.
 */
fun parsePageDocumentExport(response: ApiResponse): PageDocumentCandidate? = try {
    require(response.isSuccess)
    val envelope = response.body
    require(envelope != null && envelope.opt("ok") == true)
    val data = envelope.getJSONObject("data")
    val readable = parsePageDocumentCandidate(data.getJSONObject("document").toString()) ?: return null
    val canonical = parsePageDocumentCandidate(data.opt("json") as? String ?: return null) ?: return null
    require(pageDocumentFingerprint(readable.json) == pageDocumentFingerprint(canonical.json))
    canonical
} catch (e: Throwable) { null }

/**
 * An import must carry no page id and no expected timestamp. A replace needs both, and the
 * timestamp must parse as an ISO-8601 instant.
 */
fun pageDocumentRequest(command: PageDocumentCommand): PageRequest {
    validateIdempotencyKey(command.key)
    requireNotNull(parsePageDocumentCandidate(command.document))
    val payload = JSONObject().put("document", JSONObject(command.document))
    return when (command.action) {
        "import" -> {
            require(command.pageId == null && command.expectedUpdatedAt == null)
            PageRequest("POST", "/api/pages/documents", payload)
        }
        "replace" -> {
            Instant.parse(requireNotNull(command.expectedUpdatedAt))
            val pageId = requireNotNull(command.pageId)
            PageRequest("PUT", "${pagePath(pageId)}/document", payload)
        }
        else -> error("Unsupported page document action")
    }
}

/**
 * Both pageId and expectedUpdatedAt must be present as keys, even when null. The command is
 * returned only if pageDocumentRequest accepts it.
 */
fun parsePageDocumentCommand(json: String?): PageDocumentCommand? { return try {
    requireNotNull(json)
    val root = JSONObject(json)
    require(root.has("pageId") && root.has("expectedUpdatedAt"))
    PageDocumentCommand(
        action = root.opt("action") as? String ?: return null,
        pageId = if (root.isNull("pageId")) null else root.get("pageId") as? String ?: return null,
        document = root.opt("document") as? String ?: return null,
        expectedUpdatedAt = if (root.isNull("expectedUpdatedAt")) null
        else root.get("expectedUpdatedAt") as? String ?: return null,
        key = root.opt("key") as? String ?: return null,
    ).also(::pageDocumentRequest)
} catch (e: Throwable) { null } }

/**
 * Needs fresh data, nothing pending, a request that builds and a reviewed fingerprint equal to the
 * document's own. A replace also needs the loaded page's id and updatedAt to match the command; a
 * null detail blocks it.
 */
fun canStartPageDocumentCommand(
    command: PageDocumentCommand,
    detail: NativePageDetail?,
    fresh: Boolean,
    reviewedFingerprint: String?,
    hasPending: Boolean,
): Boolean = fresh && !hasPending &&
    runCatching { pageDocumentRequest(command) }.isSuccess &&
    reviewedFingerprint == pageDocumentFingerprint(command.document) && (
    command.action == "import" || detail?.page?.let {
        it.id == command.pageId && it.updatedAt == command.expectedUpdatedAt
    } == true)

/**
 * Returns the page id from a successful reply that fits the command, or null.
 */
fun pageDocumentReceipt(response: ApiResponse, command: PageDocumentCommand): String? = try {
    pageDocumentRequest(command)
    require(response.isSuccess)
    val envelope = response.body
    require(envelope != null && envelope.opt("ok") == true)
    val data = envelope.getJSONObject("data")
    val id = data.opt("id") as? String ?: return null
    teamItemSegment(id)
    val slug = data.opt("slug") as? String ?: return null
    require(slug.length in 1..100 && slug.matches(Regex("[a-z0-9]+(?:-[a-z0-9]+)*")))
    val status = data.opt("status") as? String ?: return null
    if (command.action == "import") {
        // An import must come back as a draft with string handle and url.
        require(status == "draft" && data.opt("handle") is String && data.opt("url") is String)
    } else {
        val candidate = parsePageDocumentCandidate(command.document) ?: throw IllegalArgumentException()
        // The slug may come back shortened or suffixed. For a slug of "my-page", the replies
        // "my-page-2" and "my-page-10" pass, while "my-page-1" and "my-page-02" fail.
        val expected = candidate.slug.take(80).trimEnd('-')
        val renamed = slug.startsWith("$expected-") &&
            slug.removePrefix("$expected-").matches(Regex("(?:[2-9]|[1-9][0-9]+)"))
        // A replace must return the same page id, and the page may be either draft or published.
        require(id == command.pageId && (slug == candidate.slug || slug == expected || renamed) && status in setOf("draft", "published"))
    }
    id
} catch (e: Throwable) { null }
