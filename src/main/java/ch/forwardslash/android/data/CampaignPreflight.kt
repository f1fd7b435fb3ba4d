/*
 * Turns a preflight response into a page, reading the payload from data or from the root, and
 * fails closed: one bad item, count or verdict discards the whole page.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

// Parses a recipient preflight page. Any unrecognized envelope, item, outcome or verdict yields
// null rather than a guessed result.
fun parseCampaignPreflight(raw: String?): CampaignPreflightPage? {
    val root = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return null
    val o = root.optJSONObject("data") ?: root
    val items = o.optJSONArray("items") ?: return null
    val known = setOf("valid", "invalid", "suspicious", "temporarily_unknown")
    val entries = mutableListOf<CampaignPreflightRecipient>()
    for (i in 0 until items.length()) {
        val e = items.optJSONObject(i) ?: return null
        // optString returns an empty string for a missing key, so a missing emailId rejects the
        // page.
        val id = e.optString("emailId").takeIf { it.isNotBlank() } ?: return null
        val outcome = e.optString("outcome")
        if (outcome !in known) return null
        entries +=
            CampaignPreflightRecipient(
                emailId = id,
                email = e.optString("email").takeIf { it.isNotBlank() },
                outcome = outcome,
                reason = e.optString("reason"),
            )
    }
    // The -1 defaults make a missing count fail the check below; complete defaults to false.
    val total = o.optInt("total", -1)
    val remaining = o.optInt("remaining", -1)
    val verdict = o.optString("verdict")
    if (total < 0 || remaining < 0 || verdict !in setOf("partial", "blocked", "temporarily_unknown", "review", "ready")) return null
    return CampaignPreflightPage(entries, total, remaining, o.optBoolean("complete", false), verdict)
}
