/*
 * Turns a saved-lists JSON response into CrmSavedView objects and builds the JSON body that
 * renames or pins one. Any malformed item makes parsing return null for the whole list.
 */
@file:JvmName("CrmSavedViewKt")

package ch.forwardslash.android.data

import org.json.JSONObject

fun parseCrmSavedViews(body: JSONObject?): List<CrmSavedView>? {
    // The list may sit inside a data object or at the top level; a null body gives null.
    val root = body?.optJSONObject("data") ?: body ?: return null
    val items = root.optJSONArray("items") ?: return null
    val counts = root.optJSONObject("counts")
    val parsed = mutableListOf<CrmSavedView>()
    for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: return null
        val id = (item.opt("id") as? String).orEmpty().takeIf(String::isNotBlank) ?: return null
        val entity = (item.opt("entity") as? String).orEmpty()
            .takeIf(REPORT_LIST_ENTITIES::contains) ?: return null
        val versionNumber = item.opt("version") as? Number ?: return null
        // Version must be a positive whole number: 3.0 passes, while 2.5 fails since toInt gives
        // 2.
        val version = versionNumber.toInt()
            .takeIf { it > 0 && it.toDouble() == versionNumber.toDouble() } ?: return null
        // Counts are keyed by view id; negative numbers become null, and the string error sets
        // countUnavailable.
        val count = counts?.opt(id)
        // manual needs a filter key holding explicit JSON null.
        parsed += CrmSavedView(
            id = id,
            name = (item.opt("name") as? String).orEmpty().ifBlank { "Untitled list" },
            entity = entity,
            pinned = item.opt("pinned") == true,
            version = version,
            canManage = item.opt("canManage") == true,
            count = (count as? Number)?.toInt()?.takeIf { it >= 0 },
            countUnavailable = count == "error",
            manual = item.has("filter") && item.isNull("filter")
        )
    }
    // Duplicate ids keep the first occurrence.
    return parsed.distinctBy { it.id }
}

fun savedViewUpdatePayload(
    view: CrmSavedView,
    name: String? = null,
    pinned: Boolean? = null
): JSONObject {
    if (!view.canManage || view.version <= 0) {
        throw IllegalArgumentException("You do not have permission to change this list.")
    }
    if (name == null && pinned == null) {
        throw IllegalArgumentException("Choose a list change.")
    }
    return JSONObject().put("version", view.version).apply {
        name?.let {
            val trimmed = it.trim()
            // Names are checked after trimming, so blank or over-200-character names throw.
            if (trimmed.isEmpty() || trimmed.length > 200) {
                throw IllegalArgumentException("Enter a list name of up to 200 characters.")
            }
            put("name", trimmed)
        }
        pinned?.let { put("pinned", it) }
    }
}
