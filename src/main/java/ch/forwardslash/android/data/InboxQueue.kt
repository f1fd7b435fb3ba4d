/*
 * Turns inbox API responses into page and thread results, and turns a pair of day strings into
 * instant bounds for filtering. parseInboxPage and parseInboxThread both check the envelope first,
 * then map each array entry through the shared objects and text helpers. Any entry they cannot
 * read fails the whole result, so the caller never gets a partial list. text accepts only
 * non-blank strings, so wrongly typed or empty fields count as absent.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * An item whose type is outside this set is rejected, which fails the whole page.
 */
private val INBOX_TYPES = setOf("email", "call", "sms", "chat", "social", "form", "task", "meeting", "note")

private val INBOX_STATES = setOf("new", "viewed", "awaiting_response", "completed", "scheduled")

/**
 * A blank or null day leaves that bound null. LocalDate.parse throws on text that is not an ISO
 * day. A range starting and ending on the same day is allowed.
 */
fun inboxDateRange(fromDate: String?, toDate: String?, zoneId: ZoneId = ZoneId.systemDefault()): Pair<String?, String?> {
    val from = fromDate?.takeIf(String::isNotBlank)?.let { LocalDate.parse(it).atStartOfDay(zoneId).toInstant() }
    // The end is one nanosecond before the next day's start, so the whole toDate is included. For
    // day D in UTC this gives D at 23:59:59.999999999Z, and days of unusual length in the zone are
    // still covered.
    val to = toDate?.takeIf(String::isNotBlank)?.let { LocalDate.parse(it).plusDays(1).atStartOfDay(zoneId).minusNanos(1).toInstant() }
    require(from == null || to == null || !to.isBefore(from)) { "Choose a valid inbox date range." }
    return from?.toString() to to?.toString()
}

fun parseInboxPage(response: ApiResponse): InboxPageResult {
    if (!response.isSuccess) return InboxPageResult.Failed(response.message ?: "Inbox could not be loaded.")
    val data = response.body?.optJSONObject("data") ?: return InboxPageResult.Failed("The inbox response was incomplete.")
    val rawItems = data.optJSONArray("items") ?: return InboxPageResult.Failed("The inbox response was incomplete.")
    // The cursor key must be present even when its value is null.
    if (!data.has("next_cursor")) return InboxPageResult.Failed("The inbox response was incomplete.")
    val items = rawItems.objects().mapNotNull { item ->
        val type = item.text("type")?.takeIf { it in INBOX_TYPES } ?: return@mapNotNull null
        val state = item.text("state")?.takeIf { it in INBOX_STATES } ?: return@mapNotNull null
        // These links may be missing or JSON null, but a number or any other non-string value
        // rejects the item.
        if (listOf("company_id", "contact_id", "campaign_id").any { item.has(it) && !item.isNull(it) && item.opt(it) !is String }) return@mapNotNull null
        InboxItem(
            item.text("id") ?: return@mapNotNull null,
            item.text("item_id") ?: return@mapNotNull null,
            type,
            item.text("title") ?: "Inbox item",
            item.text("preview").orEmpty(),
            item.text("occurred_at"),
            item.text("direction"),
            item.text("thread_id"),
            item.text("email_addr"),
            state,
            item.text("company_id"),
            item.text("contact_id"),
            item.text("campaign_id"),
        )
    }
    // Dropped items and non-object entries both shorten the list, so a size mismatch means
    // something was unreadable.
    if (items.size != rawItems.length()) return InboxPageResult.Failed("An inbox item could not be displayed.")
    val rawCursor = data.opt("next_cursor")
    // A string cursor is kept only if it is non-blank, so a blank cursor means no further page.
    if (rawCursor != null && rawCursor != JSONObject.NULL && rawCursor !is String) return InboxPageResult.Failed("The inbox response was incomplete.")
    val rawCampaigns = data.opt("campaign_options")
    // Campaign options may be absent or null and then yield an empty list.
    if (rawCampaigns != null && rawCampaigns != JSONObject.NULL && rawCampaigns !is JSONArray) return InboxPageResult.Failed("The inbox campaign filters could not be read.")
    val rawOptions = (rawCampaigns as? JSONArray)?.objects().orEmpty()
    val campaignOptions = rawOptions.mapNotNull { option ->
        val id = option.text("id") ?: return@mapNotNull null
        val name = option.text("name") ?: return@mapNotNull null
        InboxCampaignOption(id, name)
    }
    // An option missing its id or name fails the page rather than being hidden.
    if (campaignOptions.size != rawOptions.size) return InboxPageResult.Failed("An inbox campaign filter could not be displayed.")
    return InboxPageResult.Ready(InboxPage(items, (rawCursor as? String)?.takeIf(String::isNotBlank), campaignOptions))
}

/**
 * When expectedThreadId is given, a response for a different thread is refused.
 */
fun parseInboxThread(response: ApiResponse, expectedThreadId: String? = null): InboxThreadResult {
    if (!response.isSuccess) return InboxThreadResult.Failed(response.message ?: "This conversation could not be loaded.")
    val data = response.body?.optJSONObject("data") ?: return InboxThreadResult.Failed("The conversation response was incomplete.")
    val rawEmails = data.optJSONArray("emails") ?: return InboxThreadResult.Failed("The conversation response was incomplete.")
    // A null summary from parseInboxThreadSummary fails the thread before any emails are read.
    val summary = parseInboxThreadSummary(data) ?: return InboxThreadResult.Failed("The conversation links or assignment could not be read.")
    if (expectedThreadId != null && summary.threadId != expectedThreadId) return InboxThreadResult.Failed("The conversation response did not match this thread.")
    val emails = rawEmails.objects().mapNotNull { email ->
        val id = email.text("id") ?: return@mapNotNull null
        InboxEmailMessage(
            id,
            email.text("fromAddr") ?: email.text("email") ?: "Email",
            email.text("direction").orEmpty(),
            email.text("sentAt") ?: email.text("createdAt").orEmpty(),
            email.text("subject") ?: "(No subject)",
            email.text("bodyText") ?: email.text("body_text") ?: email.text("body") ?: "(Message body unavailable)",
        )
    }
    // An unreadable entry, an empty thread and a repeated id all produce the same failure.
    if (emails.size != rawEmails.length() || emails.isEmpty() || emails.map { it.id }.distinct().size != emails.size) {
        return InboxThreadResult.Failed("The conversation contained no readable messages.")
    }
    return InboxThreadResult.Ready(emails, summary)
}

/**
 * Entries that are not objects are skipped, so the result can be shorter than length().
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Returns null for missing, non-string or blank values, so a JSON number or whitespace is treated
 * as absent.
 */
private fun JSONObject.text(key: String): String? = (opt(key) as? String)?.takeIf(String::isNotBlank)
