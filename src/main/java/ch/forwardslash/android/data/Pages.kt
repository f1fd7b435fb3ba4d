/*
 * Parses and validates page-builder API responses into page models, checks page commands and turns
 * them into HTTP requests, and edits block config JSON by path. Responses go through
 * parseNativePages or parseNativePageDetail. A command's JSON goes through parsePageCommand, then
 * pageCommandRequest builds the PageRequest, pageCommandCanStart checks it against the loaded
 * detail, and parsePageReceipt checks the server's answer against the same command. Each parser
 * runs inside runCatching, so a failed require, error or JSON lookup gives null rather than a
 * partial result. The pageConfig helpers take and return config as JSON text and reparse it on
 * every call.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Allowed block types: parseNativePageBlock rejects any other type, and pageCommandRequest accepts
 * these for block commands, except that "hero" passes only for update.
 */
val PAGE_BLOCK_TYPES = listOf("hero", "video", "stills", "text", "countdown", "calendar", "contact", "event", "logostrip", "testimonials", "faq", "stats", "author", "type", "media", "features", "pricing", "comparison", "quote", "footer", "announcement", "custom", "blocks")
/**
 * Preset values that a create command may request.
 */
val PAGE_PRESETS = listOf("blank", "signup", "booking", "leadmagnet", "vsl", "outbound", "thankyou")
/**
 * Config keys that pageConfigNumbersValid requires to hold a finite number at any depth, unless
 * the value is null or an array.
 */
val PAGE_NUMBER_FIELDS = setOf("speed", "focalX", "focalY", "overlay", "angle", "capacity", "columns")

// A block is legacy-editable when it is not a "blocks" container and its config has no "v" key.
fun legacyPageBlockEditable(block: NativePageBlock) = block.type != "blocks" && runCatching { !JSONObject(block.config).has("v") }.getOrDefault(false)

/**
 * The id passes through teamItemSegment before it is joined to the pages path.
 */
fun pagePath(id: String) = "/api/pages/" + teamItemSegment(id)

/**
 * Returns the URL unchanged only when it parses as an absolute https URI with a non-empty host and
 * no user info, query or fragment. Anything else, including a parse failure, gives null; an http
 * URL or one with a query string is dropped.
 */
fun safePublicPageUrl(value: String?): String? {
    val url = value ?: return null
    return url.takeIf {
        runCatching {
            // Raw query and fragment are compared to null, so even an empty query left by a bare
            // trailing question mark is rejected.
            val uri = URI(it); uri.scheme == "https" && uri.host.isNullOrEmpty().not() && uri.userInfo == null && uri.rawFragment == null && uri.rawQuery == null
        }.getOrDefault(false)
    }
}

/**
 * Reads a required string; a missing key, a JSON null or a non-string value throws with the key as
 * the message.
 */
private fun JSONObject.pageText(key: String) = opt(key) as? String ?: error(key)
/**
 * Calls teamItemSegment only for its check and discards the result, so the original text is
 * returned.
 */
private fun JSONObject.pageId(key: String) = pageText(key).also { teamItemSegment(it) }
/**
 * Returns the text, not the Instant, after confirming that it parses as an ISO-8601 instant.
 */
private fun JSONObject.pageDate(key: String) = pageText(key).also { java.time.Instant.parse(it) }
/**
 * The key must be present. An explicit JSON null gives null, and any other value must be a string,
 * so a missing key fails.
 */
private fun JSONObject.pageNullableText(key: String) = require(has(key)).let { if (isNull(key)) null else pageText(key) }
/**
 * Every array element must be an object, or getJSONObject throws.
 */
private fun JSONObject.pageRows(key: String) = getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }

/**
 * Requires a non-blank title and slug and a status of draft or published, and keeps the URL only
 * if safePublicPageUrl accepts it. customDomain is read only when the key is present, and the last
 * argument records whether it was present, so an absent key and a null value can be told apart.
 */
private fun parseNativePage(row: JSONObject, url: String? = null, views: Long? = null) = NativePage(
    row.pageId("id"), row.pageText("title").also { require(it.isNotBlank()) }, row.pageText("slug").also { require(it.isNotBlank()) },
    row.pageText("status").also { require(it in setOf("draft", "published")) }, row.pageDate("updatedAt"), safePublicPageUrl(url), views,
    row.has("customDomain").let { if (it) row.pageNullableText("customDomain") else null }, row.has("customDomain")
)

/**
 * The row's pageId must equal the page being parsed, so a block from another page fails the whole
 * parse. The config is kept as its JSON text.
 */
fun parseNativePageBlock(row: JSONObject, pageId: String): NativePageBlock {
    require(row.pageId("pageId") == pageId)
    val type = row.pageText("type").also { require(it in PAGE_BLOCK_TYPES) }
    return NativePageBlock(row.pageId("id"), pageId, type, row.getJSONObject("config").toString(), row.pageDate("updatedAt"))
}

/**
 * The body must have ok set to the boolean true and must contain a data object.
 */
fun parseNativePages(response: ApiResponse) = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    // namespaceUnavailable must be a real boolean; a missing key or any other type throws.
    val namespace = data.opt("namespaceUnavailable") as? Boolean ?: error("namespace")
    // views must be zero or more and survive conversion to Long unchanged: 12 passes, 12.5 becomes
    // 12 and fails the comparison, and -1 fails the sign check. url must be present but may be
    // null.
    val pages = data.pageRows("pages").map { row -> parseNativePage(row, row.pageNullableText("url"), (row.opt("views") as? Number ?: error("views")).toLong().also { require(it >= 0 && it.toDouble() == (row.opt("views") as Number).toDouble()) }) }
    // A repeated page id rejects the whole list.
    require(pages.map { it.id }.distinct().size == pages.size)
    NativePages(pages, data.pageNullableText("handle"), namespace)
}.getOrNull()

/**
 * id is the page that was requested; a response for any other page yields null.
 */
fun parseNativePageDetail(response: ApiResponse, id: String) = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val page = parseNativePage(data.getJSONObject("page"), data.pageNullableText("url"))
    require(page.id == id)
    val blocks = data.pageRows("blocks").map { parseNativePageBlock(it, id) }
    // The list must start with the only hero block and hold no repeated ids. An empty list fails
    // because firstOrNull gives null.
    require(blocks.firstOrNull()?.type == "hero" && blocks.count { it.type == "hero" } == 1 && blocks.map { it.id }.distinct().size == blocks.size)
    // Settings are parsed from the same page object that produced page.
    NativePageDetail(page, blocks, data.pageText("role").also { require(it in TEAM_ROLES) }, parseNativePageSettings(data.getJSONObject("page")))
}.getOrNull()

/**
 * Every field key must be present, with action and key as strings and the others as strings or
 * null. The command is kept only if pageCommandRequest accepts it, so null JSON, bad JSON or a
 * rejected command gives null.
 */
fun parsePageCommand(json: String?) = runCatching {
    PageCommand(json!!.let(::JSONObject).pageText("action"), json.let(::JSONObject).pageNullableText("pageId"), json.let(::JSONObject).pageNullableText("blockId"),
        json.let(::JSONObject).pageNullableText("type"), json.let(::JSONObject).pageNullableText("payload"), json.let(::JSONObject).pageNullableText("expectedUpdatedAt"), json.let(::JSONObject).pageText("key")).also(::pageCommandRequest)
}.getOrNull()

// Validates a page command and maps it to the matching API request.
fun pageCommandRequest(command: PageCommand): PageRequest {
    // A malformed key, payload JSON or timestamp fails here, before any action branch runs.
    validateIdempotencyKey(command.key)
    val payload = command.payload?.let(::JSONObject)
    // Parsed only as a check; later comparisons use the text itself.
    command.expectedUpdatedAt?.let(Instant::parse)
    if (command.action == "create") {
        // A create carries only a payload, whose keys are limited to title and preset; the next
        // line then requires both.
        require(command.pageId == null && command.blockId == null && command.type == null && command.expectedUpdatedAt == null && payload.pageCommandRequestKeys("title", "preset"))
        require(payload!!.pageText("title").trim().length in 1..300 && payload.pageText("preset") in PAGE_PRESETS)
        return PageRequest("POST", "/api/pages", payload)
    }
    // Every other action needs a page id.
    val page = pagePath(requireNotNull(command.pageId))
    when (command.action) {
        "settings" -> {
            // settings is the only page-level action that needs expectedUpdatedAt, which
            // pageCommandCanStart compares with the loaded page.
            require(command.blockId == null && command.type == null && command.expectedUpdatedAt != null)
            validatePageSettingsPatch(requireNotNull(payload))
            return PageRequest("PATCH", "$page/settings", payload)
        }
        "rename" -> {
            require(command.blockId == null && command.type == null && command.expectedUpdatedAt == null && payload.pageCommandRequestKeys("title", "slug"))
            // The payload may hold title, slug or both but cannot be empty. Each field present is
            // trimmed before its length check, so a title of three spaces trims to length 0 and
            // fails.
            require(payload!!.length() > 0)
            if (payload.has("title")) require(payload.pageText("title").trim().length in 1..300)
            if (payload.has("slug")) require(payload.pageText("slug").trim().length in 1..120)
            return PageRequest("PATCH", page, payload)
        }
        "publish", "unpublish", "duplicate_page" -> {
            require(command.blockId == null && command.type == null && payload == null && command.expectedUpdatedAt == null)
            // duplicate_page maps to the duplicate endpoint, while publish and unpublish use their
            // own names as the path segment.
            return PageRequest("POST", "$page/" + if (command.action == "duplicate_page") "duplicate" else command.action, null)
        }
    }
    // From here the actions act on blocks. The type must be known, and hero passes only for
    // update, so a hero cannot be added, duplicated, moved or deleted.
    require((command.type in PAGE_BLOCK_TYPES && command.type != "hero") || (command.action == "update" && command.type == "hero"))
    if (command.action == "add") {
        require(command.blockId == null && command.expectedUpdatedAt == null && payload.pageCommandRequestKeys("type", "afterBlockId"))
        require(payload!!.opt("type") == command.type)
        // When present, afterBlockId must be a string that passes pageId, so a null afterBlockId
        // fails for add.
        payload.takeIf { it.has("afterBlockId") }?.pageId("afterBlockId")
        return PageRequest("POST", "$page/blocks", payload)
    }
    // The remaining actions address one block and need its id.
    val block = "$page/blocks/" + teamItemSegment(requireNotNull(command.blockId))
    if (command.action == "duplicate") {
        require(payload == null && command.expectedUpdatedAt == null)
        return PageRequest("POST", "$block/duplicate", null)
    }
    // update, move and delete all need expectedUpdatedAt; an unknown action that gets this far
    // falls to the else branch.
    val expected = requireNotNull(command.expectedUpdatedAt)
    return when (command.action) {
        "update" -> {
            // The payload's own expectedUpdatedAt must equal the command's value as the same
            // string, and config must be an object.
            require(payload.pageCommandRequestKeys("config", "expectedUpdatedAt") && payload!!.opt("expectedUpdatedAt") == expected)
            val config = payload.getJSONObject("config")
            // Config must change at least one key, and a hero's config may not carry hidden.
            require(config.length() > 0 && (command.type != "hero" || !config.has("hidden")))
            PageRequest("PATCH", block, payload)
        }
        "move" -> {
            // afterBlockId is required but may be null. When it is a string it must not name the
            // block being moved, so a block cannot be placed after itself.
            require(payload.pageCommandRequestKeys("afterBlockId", "expectedUpdatedAt") && payload!!.opt("expectedUpdatedAt") == expected && payload.has("afterBlockId") && !(!payload.isNull("afterBlockId") && payload.pageId("afterBlockId") == command.blockId))
            PageRequest("POST", "$block/move", payload)
        }
        "delete" -> {
            require(payload == null)
            // Delete sends no body; the expected timestamp goes in the request's fourth argument
            // instead.
            PageRequest("DELETE", block, null, expected)
        }
        else -> error("Unsupported page action")
    }
}

// True when the payload exists and only uses the allowed keys.
private fun JSONObject?.pageCommandRequestKeys(vararg allowed: String) = this != null && this.keys().asSequence().all { it in allowed }

/**
 * Needs fresh to be true and a command that pageCommandRequest accepts. create needs no detail;
 * every other action needs a detail for the same page with a known role. settings also needs a
 * matching updatedAt and, unless the role is owner, no headCode or bodyCode. rename, publish,
 * unpublish, duplicate_page and add need nothing more. Any other action needs a loaded block with
 * the same id and type, whose updatedAt must match when an expected value is given.
 */
fun pageCommandCanStart(command: PageCommand, detail: NativePageDetail?, fresh: Boolean) = fresh && runCatching { pageCommandRequest(command) }.isSuccess && (command.action == "create" || (detail != null && detail.page.id == command.pageId && detail.role in TEAM_ROLES && (command.action == "settings" && command.payload?.let(::JSONObject)?.let { detail.page.updatedAt == command.expectedUpdatedAt && (detail.role == "owner" || (!it.has("headCode") && !it.has("bodyCode"))) } == true || command.action in setOf("rename", "publish", "unpublish", "duplicate_page", "add") || detail.blocks.firstOrNull { it.id == command.blockId && it.type == command.type }?.takeIf { command.expectedUpdatedAt == null || command.expectedUpdatedAt == it.updatedAt } != null)))

private fun pageReceiptFromPage(data: JSONObject, command: PageCommand): PageReceipt {
    val jsonPage = data.getJSONObject("page"); val page = parseNativePage(jsonPage)
    // The page must be the one commanded. Publish must yield published, unpublish must yield
    // draft, and rename must yield the trimmed new title. A rename with no title gives null, and
    // null != false passes.
    require(page.id == command.pageId && (command.action != "publish" || page.status == "published") && (command.action != "unpublish" || page.status == "draft") && (command.action != "rename" || command.payload?.let(::JSONObject)?.let { it.opt("title") as? String }?.let { page.title == it.trim() } != false))
    // pageSettingsReceiptMatches compares the raw page JSON with the settings payload that was
    // sent.
    if (command.action == "settings") require(command.payload!!.let(::JSONObject).let { pageSettingsReceiptMatches(jsonPage, it) })
    return PageReceipt(page.id)
}

private fun blockReceipt(data: JSONObject, command: PageCommand): PageReceipt {
    // The block must belong to the command's page and have its type. update and move must return
    // the same block, while duplicate must return a new id.
    val block = parseNativePageBlock(data.getJSONObject("block"), command.pageId!!); require(block.type == command.type && (command.action !in setOf("update", "move") || block.id == command.blockId) && (command.action != "duplicate" || block.id != command.blockId))
    return PageReceipt(block.pageId)
}

fun parsePageReceipt(response: ApiResponse, command: PageCommand) = runCatching {
    // The command is checked again first, so no receipt is accepted for a command that could not
    // have been sent.
    pageCommandRequest(command); require(response.isSuccess && response.body?.opt("ok") == true); val data = response.body!!.getJSONObject("data")
    when (command.action) {
        "create" -> PageReceipt(data.pageId("id")).also { require(data.pageText("status") == "draft" && data.pageText("slug").isNotBlank()); data.pageNullableText("url"); data.pageText("handle") }
        "delete" -> PageReceipt(command.pageId!!).also { require(data.opt("deleted") == command.blockId) }
        "duplicate_page" -> PageReceipt(data.pageId("id").also { require(it != command.pageId) })
        "rename", "settings", "publish", "unpublish" -> pageReceiptFromPage(data, command)
        else -> blockReceipt(data, command)
    }
}.getOrNull()

/**
 * Walks all but the last path segment through objects and arrays, with array indices given as
 * decimal strings, then puts the value at the last segment. Each step must already exist, because
 * get throws on a missing key. For example, path [ctas, 0, label] sets the label of the first call
 * to action.
 */
fun pageConfigSet(config: String, path: List<String>, value: Any) = config.also { require(path.isNotEmpty()) }.let(::JSONObject).also { root ->
    var cursor: Any? = root
    path.dropLast(1).forEach { key -> cursor = when (val parent = cursor) { is JSONObject -> parent.get(key) ; is JSONArray -> parent.get(key.toInt()) ; else -> error("field") } }
    when (val leaf = cursor) { is JSONObject -> leaf.put(path.last(), value) ; is JSONArray -> leaf.put(path.last().toInt(), value) ; else -> error("field") }
}.toString()

/**
 * Follows the same walk as pageConfigSet. An empty path returns the whole parsed object, and a
 * missing key throws.
 */
fun pageConfigValue(config: String, path: List<String>): Any? {
    var current: Any? = JSONObject(config)
    for (key in path) current = when (val value = current) { is JSONObject -> value.get(key); is JSONArray -> value.get(key.toInt()); else -> error("field") }
    return current
}

/**
 * Removal needs an object parent, so a path whose parent is an array fails the require.
 */
fun pageConfigRemove(config: String, path: List<String>) = config.also { require(path.isNotEmpty()) }.let(::JSONObject).also { root ->
    var cursor: Any? = root
    path.dropLast(1).forEach { key -> cursor = when (val parent = cursor) { is JSONObject -> parent.get(key); is JSONArray -> parent.get(key.toInt()); else -> error("field") } }
    require(cursor is JSONObject)
    (cursor as JSONObject).remove(path.last())
}.toString()

/**
 * Sets a choice and fills in values that depend on it. Choosing image, video, plane or three for
 * bg also creates that background's default object at the top level when it is absent; any other
 * bg value throws. Setting a target kind resets its sibling value: url writes "/" and any other
 * kind an empty string, so [ctas, 0, target, kind] set to url writes "/" at [ctas, 0, target,
 * value].
 */
fun pageConfigSelect(config: String, path: List<String>, value: String) = pageConfigSet(config, path, value).let { updated -> if (path == listOf("bg") && !JSONObject(updated).has(value)) pageConfigSet(updated, listOf(value), when (value) { "image" -> JSONObject("""{"url":"","focalX":50,"focalY":50,"overlay":0.3}"""); "video" -> JSONObject("""{"url":"","overlay":0.3}"""); "plane" -> JSONObject("""{"from":"#111827","to":"#312e81","angle":135}"""); "three" -> JSONObject("""{"preset":"particles","color":"#2563eb","speed":1}"""); else -> error("background") }) else updated }.let { updated -> if (path.lastOrNull() == "kind" && path.dropLast(1).lastOrNull() == "target") pageConfigSet(updated, path.dropLast(1) + "value", if (value == "url") "/" else "") else updated }

/**
 * Recurses through every object and array. A number field must hold a finite number, because the
 * absolute value of NaN or infinity fails the comparison with Double.MAX_VALUE; a string "5" in
 * speed also fails. A null in such a field passes, and an array is checked element by element.
 */
fun pageConfigNumbersValid(value: Any): Boolean = when (value) { is JSONObject -> value.keys().asSequence().all { key -> val item = value.get(key); if (key in PAGE_NUMBER_FIELDS && item != JSONObject.NULL && item !is JSONArray) item is Number && kotlin.math.abs(item.toDouble()) <= Double.MAX_VALUE else pageConfigNumbersValid(item) }; is JSONArray -> (0 until value.length()).all { pageConfigNumbersValid(value.get(it)) }; else -> true }
/**
 * Gives the empty element to append to a block's array field, keyed by block type and array key.
 * String arrays get an empty string, and null means the field has no template.
 */
fun pageArrayTemplate(type: String, key: String): Any? = when ("$type:$key") { "comparison:cells" -> JSONObject("""{"kind":"custom","text":""}"""); "comparison:columns" -> JSONObject("""{"label":"","tone":"neutral"}"""); "type:segments" -> JSONObject("""{"text":"","emphasis":"normal"}"""); "features:items" -> JSONObject("""{"marker":null,"title":"","body":""}"""); "pricing:plans" -> JSONObject("""{"name":"","price":"","period":"","features":[],"cta":{"label":"Learn more","href":"/"},"highlighted":false}"""); "pricing:features" -> ""; "footer:columns" -> JSONObject("""{"title":"","links":[]}"""); "footer:links" -> JSONObject("""{"label":"","href":"/"}"""); "hero:ctas" -> JSONObject("""{"label":"Learn more","target":{"kind":"url","value":"/"}}"""); "contact:fields" -> JSONObject("""{"key":"new_field","label":"New question","type":"text","required":false,"mapsTo":"none"}"""); "contact:options", "contact:notificationRecipients" -> ""; "comparison:rows" -> JSONObject("""{"criterion":"","cells":[]}"""); "faq:items" -> JSONObject("""{"question":"","answer":""}"""); "stills:images" -> JSONObject("""{"url":"","alt":"","caption":""}"""); "stats:items" -> JSONObject("""{"value":"","label":"","sourceUrl":""}"""); "testimonials:items" -> JSONObject("""{"quote":"","name":"","role":""}"""); "logostrip:names" -> ""; "quote:items" -> JSONObject("""{"quote":"","name":"","role":null,"portraitUrl":null}"""); else -> null }
/**
 * align and layout share one branch that splits on key inside it; an empty list means the field
 * has no fixed choices.
 */
fun pageFieldOptions(type: String, key: String) = when (key) { "mode" -> listOf("book", "rsvp"); "tone" -> if (type == "comparison") listOf("us", "them", "neutral") else listOf("light", "dark"); "bg" -> listOf("plane", "three", "image", "video"); "preset" -> listOf("particles", "gradientMesh", "waves"); "source" -> listOf("blob", "youtube", "vimeo", "loom"); "align", "layout" -> if (key == "layout") { if (type == "pricing") listOf("cards", "row") else listOf("single", "gallery", "carousel") } else if (type in setOf("hero", "type")) listOf("left", "center") else listOf("left", "center", "right"); "emphasis" -> listOf("key", "support", "normal"); "type" -> if (type == "contact") listOf("text", "email", "tel", "textarea", "select", "checkbox") else emptyList(); "mapsTo" -> listOf("contact.name", "contact.email", "contact.phone", "company.name", "consent", "none"); "onZero" -> listOf("hide", "message"); else -> emptyList() }
