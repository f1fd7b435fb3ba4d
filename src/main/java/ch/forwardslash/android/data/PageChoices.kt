/*
 * Parses API responses listing page-reference choices and library images into validated models,
 * returning null when any item breaks the expected shape. It also builds updated page config
 * drafts, either setting a reference field or placing a library image into one of a block's image
 * slots. Image slots are listed from the draft by block type, and the draft builder lists them
 * again, so a target id no longer in the draft is rejected. Both draft builders require the fresh
 * flag to be true.
 */
package ch.forwardslash.android.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a reference field to the endpoint that lists its choices; any other field throws
 * IllegalStateException.
 */
fun pageReferencePath(field: String) = when (field) {
    "listId" -> "/api/lists/saved?entity=contact"
    "agentId" -> "/api/agents"
    "meetingTypeId" -> "/api/calendar/meeting_types"
    else -> error("Choose a supported page reference.")
}

/**
 * Returns the value only if it is a JSON string; a missing, null or non-string value throws with
 * the key as its message.
 */
private fun JSONObject.choiceText(key: String) = opt(key) as? String ?: error(key)
/**
 * The id is also handed to teamItemSegment, whose result is discarded; the id itself is returned.
 */
private fun JSONObject.choiceId() = choiceText("id").also { teamItemSegment(it) }
/**
 * Every failed check throws inside runCatching, so the caller gets null instead of a partial list,
 * including when two items share an id.
 */
fun parsePageReferenceChoices(response: ApiResponse, field: String) = runCatching {
    pageReferencePath(field)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.get("data")
    // Meeting types arrive as a bare array under data, while lists and agents are wrapped as
    // data.items.
    val items = if (field == "meetingTypeId") data as JSONArray else (data as JSONObject).getJSONArray("items")
    (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        val id = item.choiceId()
        // Only an agent with an explicit null name gets the placeholder; a missing name still
        // fails.
        val name = if (field == "agentId" && item.has("name") && item.isNull("name")) "Untitled agent" else item.choiceText("name").also { require(it.isNotBlank()) }
        if (field == "listId") {
            // The filter key must be present: null marks a hand-picked list and an object marks a
            // filtered one, and lists are always eligible.
            require(item.choiceText("entity") == "contact" && item.has("filter") && (item.isNull("filter") || item.opt("filter") is JSONObject))
            PageReferenceChoice(id, name, if (item.isNull("filter")) "hand-picked" else "filtered", true)
        } else {
            val status = item.choiceText("status")
            require(status in if (field == "meetingTypeId") setOf("draft", "published", "disabled") else setOf("draft", "active", "paused", "archived"))
            // A choice is eligible only when its status is published for meeting types or active
            // otherwise, so a paused agent is listed but cannot be selected.
            PageReferenceChoice(id, name, status, status == if (field == "meetingTypeId") "published" else "active")
        }
    }.also { require(it.map(PageReferenceChoice::id).distinct().size == it.size) }
}.getOrNull()

fun pageReferenceDraft(draft: String, type: String, field: String, id: String?, choices: List<PageReferenceChoice>, fresh: Boolean): String {
    // Meeting type fields apply only to calendar and event blocks, and list and agent fields only
    // to contact blocks.
    require(fresh && (field == "meetingTypeId" && type in setOf("calendar", "event") || field in setOf("listId", "agentId") && type == "contact"))
    require(id == null || choices.any { it.id == id && it.eligible })
    // A null id clears the field, writing an empty string for meeting types but JSON null for the
    // other fields.
    return pageConfigSet(draft, listOf(field), id ?: if (field == "meetingTypeId") "" else JSONObject.NULL)
}

/**
 * Accepts only root-relative paths or https URLs that have a host and no user info; a parse error
 * yields false.
 */
fun safePageImageUrl(value: String) = runCatching {
    require(value.isNotBlank() && value.length <= 2048 && value.none { it <= ' ' || it == '\u007f' || it == '\\' })
    val uri = URI(value)
    when {
        // A leading double slash would be protocol-relative and could point at another host.
        value.startsWith("/") && !value.startsWith("//") -> uri.scheme == null && uri.host == null
        uri.scheme == "https" -> !uri.host.isNullOrEmpty() && uri.userInfo == null
        else -> false
    }
}.getOrDefault(false)

fun parsePageLibraryImages(response: ApiResponse) = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    val assets = response.body!!.getJSONObject("data").getJSONArray("assets")
    (0 until assets.length()).map { index ->
        val asset = assets.getJSONObject(index)
        val name = asset.choiceText("name").also { require(it.isNotBlank()) }
        val url = asset.choiceText("url")
        val mime = asset.choiceText("mimeType")
        val decorative = asset.opt("isDecorative") as? Boolean ?: error("decorative")
        // Usable requires a clean scan, an active lifecycle, an allowed image MIME type and a
        // passing URL check, but assets that fail remain in the list.
        PageLibraryImage(asset.choiceId(), name, url, asset.choiceText("altText"), decorative, mime, asset.choiceText("scanState") == "clean" && asset.choiceText("lifecycleState") == "active" && mime in setOf("image/png", "image/jpeg", "image/webp", "image/gif", "image/svg+xml") && safePageImageUrl(url))
    }.also { require(it.map(PageLibraryImage::id).distinct().size == it.size) }
}.getOrNull()

/**
 * Array slots yield one target per element, so two stills give the paths images/0/url and
 * images/1/url; unknown types yield no targets.
 */
fun pageImageTargets(type: String, draft: String): List<PageImageTarget> {
    val root = JSONObject(draft)
    val targets = mutableListOf<PageImageTarget>()
    fun add(label: String, vararg path: String) { targets.add(PageImageTarget(path.toList(), label)) }
    when (type) {
        "author" -> add("Portrait", "imageUrl")
        "quote", "testimonials" -> root.optJSONArray("items")?.also { array -> for (i in 0 until array.length()) add("Portrait ${i + 1}", "items", "$i", if (type == "quote") "portraitUrl" else "avatarUrl") }
        "media" -> add("Image", "url")
        "video" -> add("Video poster", "poster")
        "stills" -> root.optJSONArray("images")?.also { array -> for (i in 0 until array.length()) add("Image ${i + 1}", "images", "$i", "url") }
        "hero" -> { add("Background image", "image", "url"); add("Video poster", "video", "poster") }
    }
    return targets
}

fun pageLibraryImageDraft(draft: String, type: String, targetId: String, image: PageLibraryImage, fresh: Boolean): String {
    require(fresh && image.usable && safePageImageUrl(image.url))
    val target = pageImageTargets(type, draft).firstOrNull { it.id == targetId } ?: error("Choose a current image destination.")
    // For hero, picking the background selects "image" under bg, and picking the poster first
    // creates a video object with overlay 0.30 if none exists.
    var next = if (type == "hero" && target.path.first() == "image") pageConfigSelect(draft, listOf("bg"), "image") else if (type == "hero" && JSONObject(draft).opt("video") !is JSONObject) pageConfigSet(draft, listOf("video"), JSONObject().put("overlay", 0.30)) else draft
    next = pageConfigSet(next, target.path, image.url)
    val altPath = when (type) {
        "media" -> listOf("alt")
        "stills" -> target.path.dropLast(1) + "alt"
        else -> null
    }
    // Media and stills also get alt text, which is set empty when the image is decorative.
    return altPath?.let { pageConfigSet(next, it, if (image.decorative) "" else image.alt) } ?: next
}
