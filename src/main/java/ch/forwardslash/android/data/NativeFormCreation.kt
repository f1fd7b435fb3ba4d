/*
 * Builds and checks the JSON used to create a native form. Titles are trimmed and length-checked,
 * and the hero and contact blocks get fixed default content. Server responses for the creation
 * receipt, the new page and the existing forms list are parsed strictly. Each parser runs inside
 * runCatching, so any failed require, missing key or bad cast returns null instead of throwing.
 * The page parser also stores a fingerprint of the page and its blocks in the snapshot.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

fun nativeFormCreationTitle(raw: String): String {
    val value = nativePageSlideTrim(raw)
    // Length counts UTF-16 units, so a title that is blank after trimming fails, and so does one
    // of 301 units.
    require(value.length in 1..300) { "Use a title of 1–300 UTF16 characters after trimming." }
    return value
}

fun parseNativeFormCreationReceipt(response: ApiResponse): NativeFormCreationReceipt? = runCatching {
    // Only 201 passes, and ok must be the Boolean true, not the string "true".
    require(response.status == 201)
    val root = response.body ?: throw IllegalArgumentException()
    require(root.opt("ok") == true)
    val data = root.getJSONObject("data")
    // The key set must be exactly these three, so one extra field rejects the receipt.
    require(data.keys().asSequence().toSet() == setOf("id", "page_id", "state") && data["state"] == "draft")
    NativeFormCreationReceipt(
        nativeFormId(data["id"]),
        nativeFormId(data["page_id"])
    ).also { require(it.formId != it.pageId) }
}.getOrNull()

/**
 * The hero block uses the title as its headline, with an empty subtitle and no calls to action.
 */
fun nativeFormCreationHero(title: String) = JSONObject()
    .put("bg", "theme").put("asset", JSONObject.NULL)
    .put("plane", JSONObject().put("from", "#0a0a0a").put("to", "#262626").put("angle", 135))
    .put("headline", title).put("sub", "").put("align", "center").put("ctas", JSONArray())

/**
 * Name and email are required and mapped to the contact; message is optional and mapped to none.
 */
fun nativeFormCreationContact(): JSONObject = JSONObject()
    .put("heading", "Get in touch").put("body", "")
    .put("fields", JSONArray()
        .put(JSONObject().put("key", "name").put("label", "Name").put("type", "text").put("required", true).put("mapsTo", "contact.name"))
        .put(JSONObject().put("key", "email").put("label", "Email").put("type", "email").put("required", true).put("mapsTo", "contact.email"))
        .put(JSONObject().put("key", "message").put("label", "Message").put("type", "textarea").put("required", false).put("mapsTo", "none")))
    .put("destinationEmail", "").put("submitLabel", "Send")
    .put("successMessage", "Thank you. We will be in touch.")
    .put("createContact", true).put("enabled", true).put("deletedAt", JSONObject.NULL)
    .put("notificationEnabled", false).put("notificationRecipients", JSONArray())
    .put("redirectUrl", JSONObject.NULL).put("listId", JSONObject.NULL)
    .put("agentId", JSONObject.NULL)

/**
 * Returns null unless the page belongs to the given workspace, every check passes and all block
 * ids are unique.
 */
fun parseNativeFormCreationPage(
    response: ApiResponse,
    workspaceId: String,
    pageId: String,
    actorId: String
): NativePageSlideSnapshot? = runCatching {
    val data = requireNotNull(nativeFormData(response))
    val page = data.getJSONObject("page")
    // Called for validation only; the results are not needed.
    nativeFormId(actorId)
    // Both sides are compared as objects, so a numeric id never equals the string pageId.
    require(page["id"] == pageId && page["organizationId"] == workspaceId)
    nativeFormId(page["id"])
    nativeFormId(page["organizationId"])
    require(
        page.getString("title").isNotBlank() && page.getString("slug").isNotBlank() &&
            page["status"] in setOf("draft", "published")
    )
    // A non-string value makes the cast throw, and Instant.parse rejects text that is not an
    // ISO-8601 instant.
    val createdAt = page["createdAt"] as String
    Instant.parse(createdAt)
    Instant.parse(page["updatedAt"] as String)
    // The url key must be present, and its value may be null or a string.
    require(
        data.has("url") && (data.isNull("url") || data["url"] is String) &&
            data["role"] in TEAM_ROLES
    )
    val blocks = data.getJSONArray("blocks")
    nativePageSlideJson(page)
    val rows = (0 until blocks.length()).map { parseNativePageSlideRow(blocks.getJSONObject(it), pageId) }
    // Duplicate row ids reject the whole page.
    require(rows.map(NativePageSlideRow::id).toSet().size == rows.size)
    val document = JSONObject().put("page", page).put("blocks", blocks).toString()
    NativePageSlideSnapshot(
        NativePageOriginal(
            pageId, workspaceId, createdAt,
            pageDocumentFingerprint(document)
        ),
        actorId, page.toString(), rows
    )
}.getOrNull()

fun parseNativeFormCreationContext(response: ApiResponse): NativeFormCreationContext? = runCatching {
    val forms = requireNotNull(nativeFormData(response)).getJSONArray("forms")
    // Only the first 200 forms are read and checked; for 250 forms, 200 ids are kept and the count
    // 250 is stored.
    val ids = (0 until minOf(forms.length(), 200)).map { nativeFormId(forms.getJSONObject(it)["id"]) }
    require(ids.distinct().size == ids.size)
    NativeFormCreationContext(ids, forms.length())
}.getOrNull()
