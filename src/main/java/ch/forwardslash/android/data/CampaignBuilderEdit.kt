/*
 * The user's edit of a campaign builder draft, kept as plain fields and JSON text; from() starts
 * it at the saved draft. The review, anchor and read-gate types the builder workspace keeps, and
 * the builder read, save body and applied-receipt check.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class CampaignBuilderEdit(
    val name: String,
    val sender: String,
    val step: Int,
    val recipientMode: String,
    val recipientInput: String,
    val subject: String,
    val body: String,
    val orchestration: String,
    val audiencePolicy: String,
    val canvas: String?,
    val numericText: Map<String, String> = emptyMap(),
    val numericErrors: Set<String> = emptySet(),
) {
    companion object {
        fun from(source: CampaignBuilderDraft) = CampaignBuilderEdit(
            source.name, source.sender, source.step, source.recipientMode, source.recipientInput, source.subject,
            source.body, source.orchestration.raw, source.audiencePolicy.raw, source.canvas?.raw,
        )
    }
}

data class CampaignBuilderReview(val token: String, val kind: String, val sourceVersion: Long, val sourceName: String, val summary: String)

data class CampaignPreparationAnchor(
    val scope: CampaignBuilderScope,
    val source: CampaignBuilderDraft,
    val identity: String,
    val edit: CampaignBuilderEdit,
    val lifetime: () -> Boolean,
)

internal data class CampaignReadGate(val command: CampaignCommand, val identity: String?, val receipt: CampaignBuilderDraft?)

/** The builder read's data, or null when it is not a valid builder of this campaign. */
fun parseCampaignBuilder(body: JSONObject?, campaignId: String): CampaignBuilderDraft? = runCatching {
    require(body?.get("ok") == true)
    CampaignBuilderDraft.parse(body!!.getJSONObject("data"), campaignId)
}.getOrNull()

/** The PATCH body: the source version it edits, and every edited field (the policy and canvas as saved). */
fun campaignBuilderPayload(base: CampaignBuilderDraft, edit: CampaignBuilderEdit): JSONObject = JSONObject()
    .put("expectedVersion", base.version)
    .put("name", campaignTrim(edit.name))
    .put("sender", edit.sender.ifEmpty { base.sender })
    .put("draft", JSONObject()
        .put("step", edit.step)
        .put("recipientMode", edit.recipientMode)
        .put("recipientInput", edit.recipientInput)
        .put("subject", edit.subject)
        .put("body", edit.body)
        .put("orchestration", parseCampaignOrchestration(JSONObject(edit.orchestration)).toJson())
        .put("audiencePolicy", campaignAudienceForSave(parseCampaignAudiencePolicy(JSONObject(edit.audiencePolicy)), base.audiencePolicy).toJson())
        .put("canvas", edit.canvas?.let { campaignCanvasForSave(parseCampaignCanvas(JSONObject(it)), base.canvas, base.capabilities).toJson() } ?: JSONObject.NULL))

/** The saved builder a PATCH answered with, when it is a later version that carries the sent fields. */
fun campaignAppliedReceipt(response: ApiResponse, source: CampaignBuilderDraft, sent: JSONObject): CampaignBuilderDraft? = runCatching {
    require(response.status == 200)
    val saved = parseCampaignBuilder(response.body, source.campaignId)!!
    require(saved.version > source.version && saved.name == sent["name"] && saved.sender == sent["sender"])
    val draft = saved.toJson().getJSONObject("draft")
    val wanted = sent.getJSONObject("draft")
    require(wanted.keys().asSequence().all { it == "audiencePolicy" || campaignEqual(draft.opt(it), wanted[it]) })
    saved
}.getOrNull()
