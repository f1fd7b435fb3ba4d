/*
 * Builds request payloads and checks response bodies for saved lists. It covers adding hand-picked
 * members and undoing those additions, creating, exporting and changing saved views, previewing
 * and running enrollment into an agent, and gating an export download link. Builders throw
 * IllegalArgumentException with a user-facing message on bad input, while parsers return null or
 * false on any malformed field rather than partial data. Every numeric field goes through
 * listWhole, so counts and versions must be non-negative whole Ints. An undo needs the exact
 * AddedListMember list returned by parseListMemberAddition, and enrollment echoes the preview's
 * counts, version and fingerprint as expected values.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Validates and builds the member payload for one manageable hand-picked list. */
fun listMemberPayload(
    view: CrmSavedView, ids: List<String>
): JSONObject {
    if (!view.canManage || !view.manual || view.entity !in setOf("company", "contact")) {
        throw IllegalArgumentException("Choose a hand-picked company or contact list you can manage.")
    }
    // Each id must be non-blank and at most 300 characters, and the list must hold 1 to 500 ids
    // with no repeats, so ["a", "a"] fails.
    val valid = ids.isNotEmpty() && ids.size <= 500 &&
        ids.distinct().size == ids.size &&
        ids.all { it.isNotBlank() && it.length <= 300 }
    if (!valid) throw IllegalArgumentException("Choose between one and 500 distinct records.")
    return JSONObject()
        .put("entity", view.entity)
        .put("entityIds", JSONArray(ids.sorted()))
}

/** Parses an addition receipt; the added count must match the distinct additions. */
fun parseListMemberAddition(body: JSONObject?): ListMemberAddition? {
    val data = body?.optJSONObject("data") ?: return null
    val added = data.opt("added").listWhole() ?: return null
    val rejected = data.opt("rejected").listWhole() ?: return null
    // A version of zero is rejected as well as a missing one.
    val version = data.opt("version").listWhole()?.takeIf { it > 0 } ?: return null
    val raw = data.optJSONArray("additions") ?: return null
    val additions = buildList {
        for (i in 0 until raw.length()) {
            // buildList is inline, so this return leaves parseListMemberAddition itself: one bad
            // item discards the whole receipt.
            val item = raw.optJSONObject(i) ?: return null
            val id = (item.opt("id") as? String)?.takeIf { it.isNotBlank() } ?: return null
            val addedAt = item.opt("addedAt") as? String ?: return null
            // addedAt is kept as the original string, but only if Instant.parse accepts it, so the
            // undo can echo it unchanged.
            if (runCatching { Instant.parse(addedAt) }.isFailure) return null
            add(AddedListMember(id, addedAt))
        }
    }
    // For example, added = 3 with two addition entries, or two entries sharing an id, yields null.
    if (added != additions.size || added > 500 || additions.distinctBy { it.id }.size != additions.size) {
        return null
    }
    return ListMemberAddition(added, rejected, additions, version)
}

/** Builds an undo request from the original addition receipt. */
fun listMemberUndoPayload(entity: String, additions: List<AddedListMember>): JSONObject {
    if (entity !in setOf("company", "contact") || additions.isEmpty() || additions.size > 500) {
        throw IllegalArgumentException("This addition cannot be undone.")
    }
    // The same checks as in parsing are repeated, so a hand-built list cannot slip through.
    val valid = additions.distinctBy { it.id }.size == additions.size &&
        additions.all { it.id.isNotBlank() && runCatching { Instant.parse(it.addedAt) }.isSuccess }
    if (!valid) throw IllegalArgumentException("The original addition receipt is required to undo.")
    return JSONObject()
        .put("entity", entity)
        .put("additions", JSONArray(additions.map {
            JSONObject().put("id", it.id).put("addedAt", it.addedAt)
        }))
}

/** Reads the removed and skipped counts of an undo. */
fun listMemberUndoConfirmed(body: JSONObject?): Pair<Int, Int>? {
    val data = body?.optJSONObject("data") ?: return null
    val removed = data.opt("removed").listWhole() ?: return null
    val skipped = data.opt("skipped").listWhole() ?: return null
    // The Pair holds removed first and skipped second, with no cross-check between them.
    return removed to skipped
}

/** Builds a pinned saved-list payload; without a filter only companies and contacts are allowed. */
fun savedListCreatePayload(
    name: String, entity: String, filter: JSONObject? = null
): JSONObject {
    // The length limit applies after trimming, so surrounding spaces do not count.
    val cleanName = name.trim()
    if (cleanName.isEmpty() || cleanName.length > 200) {
        throw IllegalArgumentException("Enter a list name of up to 200 characters.")
    }
    if (entity !in REPORT_LIST_ENTITIES) {
        throw IllegalArgumentException("Choose a supported list record type.")
    }
    // A null filter means a hand-picked list, which only allows company or contact.
    if (filter == null && entity !in setOf("company", "contact")) {
        throw IllegalArgumentException("Hand-picked lists support companies and contacts.")
    }
    return JSONObject()
        .put("name", cleanName)
        .put("entity", entity)
        .put("filter", filter ?: JSONObject.NULL)
        .put("pinned", true)
}

/** Builds the CSV export payload for one saved list. */
fun savedListExportPayload(id: String): JSONObject {
    if (id.isBlank() || id.length > 300) {
        throw IllegalArgumentException("This saved list could not be exported.")
    }
    return JSONObject().put("listId", id).put("format", "csv")
}

/** Returns the view id when the receipt is for the same entity and has a positive version. */
fun parseSavedListReceipt(body: JSONObject?, entity: String): String? {
    val data = body?.optJSONObject("data") ?: return null
    val view = data.optJSONObject("view") ?: return null
    if (view.opt("entity") != entity) return null
    // The version value is discarded, so this line only gates on a positive version.
    view.opt("version").listWhole()?.takeIf { it > 0 } ?: return null
    return (view.opt("id") as? String)?.takeIf { it.isNotBlank() }
}

/** Confirms a delete, or a change that returns the same view with a newer version. */
fun savedListChangeConfirmed(
    body: JSONObject?,
    view: CrmSavedView,
    delete: Boolean
): Boolean {
    val data = body?.optJSONObject("data") ?: return false
    // Only a boolean true confirms; the string "true" fails the equality check.
    if (delete) return data.opt("deleted") == true
    val result = data.optJSONObject("view") ?: return false
    if (result.opt("id") != view.id) return false
    val version = result.opt("version").listWhole() ?: return false
    // Strictly newer is required, so an unchanged version means the change is not confirmed.
    return version > view.version
}

/** Parses the enrollment preview; the breakdown counts must add up to the recipient count. */
fun parseListEnrollmentPreview(body: JSONObject?): ListEnrollmentPreview? {
    val preview = body?.optJSONObject("data")?.optJSONObject("preview") ?: return null
    val keys = listOf(
        "sourceCount", "recipientCount", "eligible", "suppressed",
        "already_enrolled", "no_email", "no_phone", "consent_or_dnc",
        "viewVersion"
    )
    // Index order follows keys: 1 is recipientCount, 2 through 7 are the breakdown, 8 is
    // viewVersion. The return inside map exits the whole function.
    val counts = keys.map { preview.opt(it).listWhole() ?: return null }
    val fingerprint = preview.opt("fingerprint") as? String ?: return null
    // The fingerprint must be 64 lowercase hex characters. For example, eligible 10 and suppressed
    // 2 with the other breakdown counts at 0 require recipientCount 12. The sum uses Long so large
    // counts cannot overflow.
    if (!Regex("[a-f0-9]{64}").matches(fingerprint) || counts[8] < 1 ||
        counts.subList(2, 8).sumOf { it.toLong() } != counts[1].toLong()
    ) {
        return null
    }
    return ListEnrollmentPreview(
        counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
        counts[6], counts[7], counts[8], fingerprint
    )
}

/** Builds the enrollment payload with the preview's expected counts, version and fingerprint. */
fun listEnrollmentPayload(review: ListEnrollmentReview): JSONObject {
    val preview = review.preview
    if (review.viewId.isBlank() || review.viewId.length > 300 || review.agentId.isBlank()) {
        throw IllegalArgumentException("Choose a saved list and an available agent.")
    }
    val eligible = preview.eligible
    // eligible must lie in 1..500 inclusive, but it is only checked and is not sent in the
    // payload.
    val valid = eligible in 1..500 && preview.recipientCount > 0 && preview.viewVersion > 0 &&
        Regex("[a-f0-9]{64}").matches(preview.fingerprint)
    if (!valid) {
        throw IllegalArgumentException("Review a list with between one and 500 eligible recipients.")
    }
    return JSONObject()
        .put("listId", review.viewId)
        .put("expectedSourceCount", preview.sourceCount)
        .put("expectedRecipientCount", preview.recipientCount)
        .put("expectedViewVersion", preview.viewVersion)
        .put("expectedPreviewFingerprint", preview.fingerprint)
}

/** Requires every result counter, so a malformed reply is not read as zero enrollments. */
fun parseListEnrollmentResult(body: JSONObject?): ListEnrollmentResult? {
    val data = body?.optJSONObject("data") ?: return null
    val keys = listOf(
        "enrolled", "suppressed", "already_enrolled", "no_email",
        "no_phone", "consent_or_dnc"
    )
    val counts = keys.map { data.opt(it).listWhole() ?: return null }
    // Only the enrolled count is capped, matching the 500 limit used when building the request.
    if (counts[0] > 500) return null
    return ListEnrollmentResult(
        counts[0], counts[1], counts[2], counts[3], counts[4], counts[5]
    )
}

/** Parses the agent list, rejecting malformed items and names; duplicate ids are dropped. */
fun parseListAgents(body: JSONObject?): List<TargetOption>? {
    val data = body?.optJSONObject("data") ?: return null
    val items = data.optJSONArray("items") ?: return null
    // distinctBy keeps the first item for each id.
    return buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: return null
            val id = (item.opt("id") as? String)?.takeIf { it.isNotBlank() } ?: return null
            // A name may be absent or null, but any other non-string value rejects the whole list.
            // A blank string falls back to the placeholder.
            if (item.has("name") && !item.isNull("name") && item.opt("name") !is String) return null
            val name = (item.opt("name") as? String)?.takeIf { it.isNotBlank() }
                ?: "Unnamed agent"
            add(TargetOption(id, name))
        }
    }.distinctBy { it.id }
}

/** Returns the export URL only when the export is done, unexpired and the URL is plain https. */
fun safeExportDownloadUrl(
    candidate: Any?,
    state: String,
    downloadExpiresAt: String?,
    expiresAt: String?,
    now: Instant
): String? {
    if (state != "done" || candidate !is String) return null
    // A null downloadExpiresAt makes Instant.parse throw, which runCatching turns into a null
    // result.
    val download = runCatching { Instant.parse(downloadExpiresAt) }.getOrNull()
        ?: return null
    // A download expiry equal to now already counts as expired.
    if (!download.isAfter(now)) return null
    // expiresAt is optional, but if it is present and unparsable, getOrDefault(false) negated
    // rejects the URL.
    if (expiresAt != null && runCatching { Instant.parse(expiresAt).isAfter(now) }
            .getOrDefault(false).not()
    ) {
        return null
    }
    val safe = runCatching {
        val uri = URI(candidate)
        // A URI syntax error gives false. A missing scheme fails the null-aware equals, user:pass@
        // credentials are refused, and a URI without a host is refused.
        uri.scheme.equals("https", true) && uri.userInfo == null && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
    return candidate.takeIf { safe }
}

/** Reads a finite, non-negative whole number that fits in an Int. */
private fun Any?.listWhole(): Int? {
    // Non-numbers, including numeric strings like "3", give null.
    val number = this as? Number ?: return null
    val decimal = number.toDouble()
    val integer = number.toInt()
    // For example, 3.0 gives 3, while 3.5 gives null because toInt truncates to 3 and 3.0 != 3.5.
    // Negative values, NaN and values above Int.MAX_VALUE also give null.
    return integer.takeIf {
        decimal.isFinite() &&
            decimal >= 0.0 && decimal <= Int.MAX_VALUE.toDouble() && it.toDouble() == decimal
    }
}
