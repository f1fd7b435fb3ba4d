/*
 * One page of delivery recipients, with optional title and next-page cursor, and its parser.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

internal data class CampaignRecipientsPage(
    val recipients: List<CampaignDeliveryRecipient>,
    val pageTitle: String?,
    val nextCursor: String?,
)

/**
 * The recipients read's data: {recipients:[{id, email, status, opens, clicks, openedAt?, pageViewed,
 * pageViewCount, pageConverted, pageConversionCount}], pageTitle?, nextCursor?}. Null when the list
 * is missing or a row lacks its id or email.
 */
internal fun parseCampaignRecipientsPage(body: JSONObject?): CampaignRecipientsPage? {
    val data = body?.optJSONObject("data") ?: return null
    val rows = data.optJSONArray("recipients") ?: return null
    fun JSONObject.text(key: String) = (opt(key) as? String)?.takeIf(String::isNotBlank)
    val recipients = (0 until rows.length()).map { index ->
        val row = rows.optJSONObject(index) ?: return null
        CampaignDeliveryRecipient(
            id = row.text("id") ?: return null,
            email = row.text("email") ?: return null,
            status = row.text("status") ?: "unknown",
            opens = row.optInt("opens"),
            clicks = row.optInt("clicks"),
            openedAt = row.text("openedAt"),
            pageViewed = row.optBoolean("pageViewed"),
            pageViewCount = row.optInt("pageViewCount"),
            pageConverted = row.optBoolean("pageConverted"),
            pageConversionCount = row.optInt("pageConversionCount"),
        )
    }
    return CampaignRecipientsPage(recipients, data.text("pageTitle"), data.text("nextCursor"))
}
