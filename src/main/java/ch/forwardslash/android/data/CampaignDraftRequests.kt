/*
 * The reads and bodies of campaign draft preparation: the recipient dry runs (by the builder's
 * selectors, then by the explicit recipients the first one resolved), the generation body sent
 * with its key, and the parsers of their replies. Parsers throw, or give null for a receipt, on
 * any reply that is not a 200 {"ok":true,"data":…} of the expected shape.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the outcome of one recipient dry run, which feeds the later steps. The first dry run goes
 * out with the builder's mode, input, CSV and segments, and its recipients are then sent back as
 * explicit contact ids for a second dry run. The same sorted ids also go into the generation body.
 * Every reader here goes through campaignDraftEnvelope, so a bad status or envelope fails before
 * any field is checked.
 */
data class CampaignRecipientPreview(val count: Long, val counts: Map<String, Long>, val recipients: List<String>) {
    /**
     * Sorting makes the explicit request and the generation body list the ids in the same order,
     * whatever order the reply used; ["c2","c1"] becomes ["c1","c2"].
     */
    fun audience(): List<String> = recipients.sorted()
}

/**
 * Throws when the status is not 200 or "ok" is not exactly true. After that check the body cannot
 * be null, so the !! holds.
 */
internal fun campaignDraftEnvelope(response: ApiResponse): JSONObject {
    require(response.status == 200 && response.body?.get("ok") == true)
    return response.body!!.getJSONObject("data")
}

internal fun campaignRecipientRequest(source: CampaignBuilderDraft, input: CampaignDraftInput): JSONObject = JSONObject()
    .put("dryRun", true)
    .put("recipientMode", source.recipientMode)
    .put("recipientInput", source.recipientInput)
    .put("audiencePolicy", source.audiencePolicy.toJson())
    .put("csv", input.csv)
    .put("segments", JSONObject(input.segments))

/**
 * The builder's selectors are left out here; the contact ids from the first preview take their
 * place.
 */
internal fun campaignExplicitRecipientRequest(
    source: CampaignBuilderDraft,
    input: CampaignDraftInput,
    preview: CampaignRecipientPreview,
): JSONObject = JSONObject()
    .put("dryRun", true)
    .put("contactIds", JSONArray(preview.audience()))
    .put("audiencePolicy", source.audiencePolicy.toJson())
    .put("segments", JSONObject(input.segments))

internal fun parseCampaignRecipientPreview(response: ApiResponse): CampaignRecipientPreview {
    val data = campaignDraftEnvelope(response)
    // No optional keys are allowed, so an extra field in the reply fails the parse.
    campaignExact(data, setOf("dryRun", "count", "counts", "recipients"))
    require(data["dryRun"] == true)
    val counts = data.getJSONObject("counts")
    // Each id must be non-empty text of at most 200.
    val recipients = data.getJSONArray("recipients").let { ids -> (0 until ids.length()).map { campaignText(ids[it], 200, false) } }
    // Duplicates and a mismatched count both fail. For example, count 3 with ["a","b","a"] is
    // rejected.
    require(recipients.distinct().size == recipients.size && campaignWhole(data["count"]) == recipients.size.toLong())
    return CampaignRecipientPreview(recipients.size.toLong(), campaignKeys(counts).associateWith { campaignWhole(counts[it]) }, recipients)
}

/**
 * The stable text keeps the bytes identical across a retry, so a replay under the same key matches
 * the original request.
 */
internal fun campaignGenerationBody(source: CampaignBuilderDraft, input: CampaignDraftInput, preview: CampaignRecipientPreview): String =
    campaignStable(JSONObject()
        .put("sourceVersion", source.version)
        .put("sender", input.sender)
        .put("content", JSONObject(input.content))
        .put("segments", JSONObject(input.segments))
        .put("contactIds", JSONArray(preview.audience())))

internal fun campaignGenerationReceipt(response: ApiResponse, body: String): CampaignGenerationReceipt? = runCatching {
    val data = campaignDraftEnvelope(response)
    // The created count must lie between 0 and the number of ids that were sent. Five ids with
    // created 6 throws, and runCatching then yields null.
    val created = campaignWhole(data["created"], 0, JSONObject(body).getJSONArray("contactIds").length().toLong())
    CampaignGenerationReceipt(campaignStable(data), created)
}.getOrNull()

internal fun parseCampaignGeneratedDrafts(response: ApiResponse, campaignId: String): CampaignGeneratedDrafts {
    val data = campaignDraftEnvelope(response)
    // Every email must belong to this campaign and carry a non-empty id, with at most 10,000 rows.
    // The checked rows are not kept; only the stable text of the data is returned.
    campaignRows(data["emails"], 10_000) { require(it["campaignId"] == campaignId); campaignText(it["id"], 200, false) }
    return CampaignGeneratedDrafts(campaignStable(data))
}
