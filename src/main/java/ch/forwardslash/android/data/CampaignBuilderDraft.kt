/*
 * Wraps a campaign-builder payload that `parse` has validated, and exposes typed views of it. The
 * instance keeps only the raw JSON string, and every getter parses it again through `toJson`. Each
 * getter therefore sees a fresh `JSONObject`, and changing one never alters `raw`. `parse` runs
 * every check before the private constructor is reached, so the only way to get an instance is a
 * payload that passed all the checks. `baseline` rebuilds a smaller object from those getters.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

class CampaignBuilderDraft private constructor(
  val raw: String
) {
  /**
   * Each of these getters reparses `raw` on every access, so callers that read many fields in a
   * loop pay a full JSON parse per read.
   */
  val campaignId: String get() = toJson().getString("campaignId")
  val name: String get() = toJson().getString("name")
  val sender: String get() = toJson().getString("sender")
  private fun draft(): JSONObject = toJson().getJSONObject("draft")
  val version: Long get() = draft().getLong("version")
  val step: Int get() = draft().getInt("step")
  val recipientMode: String get() = draft().getString("recipientMode")
  val recipientInput: String get() = draft().getString("recipientInput")
  val subject: String get() = draft().getString("subject")
  val body: String get() = draft().getString("body")
  val orchestration: CampaignOrchestration get() = parseCampaignOrchestration(draft().getJSONObject("orchestration"))
  val audiencePolicy: CampaignAudiencePolicy get() = parseCampaignAudiencePolicy(draft().getJSONObject("audiencePolicy"))
  /**
   * `optJSONObject` yields null both when the key is absent and when it holds JSON null, so either
   * case gives a null canvas.
   */
  val canvas: CampaignCanvas? get() = toJson().optJSONObject("canvas")?.let(::parseCampaignCanvas)
  val capabilities: CampaignCapabilities get() = parseCampaignCapabilities(toJson().getJSONObject("capabilities"))
  val canvasIssues: JSONArray get() = toJson().getJSONArray("canvasIssues")

  fun toJson(): JSONObject = JSONObject(raw)

  // Snapshot of the editable state, with the parsed canvas folded into the draft.
  fun baseline(): String {
    // `draft()` returns a freshly parsed object, so putting the canvas into it below leaves `raw`
    // untouched.
    val baseline = draft()
    // The draft's own canvas entry is replaced with the parsed canvas's serialization. When the
    // top-level canvas is null, the draft keeps whatever it held, which `parse` has already
    // required to match.
    canvas?.let { baseline.put("canvas", it.toJson()) }
    return campaignStable(JSONObject()
      .put("campaignId", campaignId)
      .put("name", name)
      .put("sender", sender)
      .put("draft", baseline)
      .put("workflowDefinitionId", toJson().get("workflowDefinitionId"))
      .put("canvasIssues", canvasIssues))
  }

  companion object {
    fun parse(raw: JSONObject, expectedId: String): CampaignBuilderDraft {
      campaignExact(raw, setOf("campaignId", "name", "sender", "draft", "canvas", "canvasIssues", "graphFingerprint", "capabilities", "resources", "conversionPreview", "workflowDefinitionId"))
      // The comparison uses `equals`, so a numeric id never matches a String `expectedId`. A
      // missing key makes `get` throw `JSONException` first.
      require(raw["campaignId"] == expectedId)
      campaignText(raw["name"])
      campaignText(raw["sender"])
      campaignNullable(raw["workflowDefinitionId"]) { campaignText(it, 200, false) }
      val draft = raw.getJSONObject("draft")
      campaignExact(draft, setOf("version", "step", "recipientMode", "recipientInput", "subject", "body", "updatedAt", "generation", "orchestration", "audiencePolicy", "canvas"))
      campaignWhole(draft["version"]); campaignWhole(draft["step"], 1, 4)
      // Any mode outside these four fails `require` with `IllegalArgumentException`, and that
      // aborts the whole parse.
      require(draft["recipientMode"] in setOf("ids", "contacts", "emails", "list"))
      listOf("recipientInput", "subject", "body").forEach { campaignText(draft[it]) }
      campaignNullable(draft["updatedAt"], ::campaignDate)
      campaignNullable(draft["generation"]) { value ->
        val g = value as JSONObject; campaignExact(g, setOf("created", "counts", "completedAt"))
        campaignWhole(g["created"]); campaignDate(g["completedAt"])
        val counts = g.getJSONObject("counts")
        campaignExact(counts, setOf("candidates", "recipients", "excluded", "noEmail", "suppressed", "alreadyInCampaign", "duplicate", "policy"))
        campaignKeys(counts).forEach { campaignWhole(counts[it]) }
      }
      parseCampaignOrchestration(draft.getJSONObject("orchestration"))
      parseCampaignAudiencePolicy(draft.getJSONObject("audiencePolicy"))
      campaignNullable(raw["canvas"]) { parseCampaignCanvas(it as JSONObject) }
      // The canvas stored inside the draft and the top-level canvas must agree, which is what lets
      // `baseline` fold one into the other.
      require(campaignEqual(draft["canvas"], raw["canvas"])) { "Saved canvas projections disagree" }
      parseCampaignCapabilities(raw.getJSONObject("capabilities"))
      val issueCodes = setOf("invalid_document", "document_too_large", "source_required", "multiple_sources", "diverging_continuation", "filter_incoming_invalid", "filter_outgoing_invalid", "disconnected_runnable_node", "unbounded_cycle", "resource_unavailable", "goal_required", "goal_unavailable", "graph_invalid")
      campaignRows(raw["canvasIssues"], 1000) { issue ->
        campaignExact(issue, setOf("code"), setOf("nodeId", "edgeId"))
        require(issue["code"] in issueCodes)
        // `nodeId` and `edgeId` are optional and are checked only when the issue actually has
        // them.
        listOf("nodeId", "edgeId").filter(issue::has).forEach { campaignText(issue[it], 80, false) }
      }
      // `matches` demands a full match, so the value must be exactly 64 lowercase hex characters,
      // with no uppercase letters or whitespace.
      campaignNullable(raw["graphFingerprint"]) { require(campaignText(it).matches(Regex("[a-f0-9]{64}"))) }
      val kinds = setOf("list", "email", "message", "call", "page", "youtube", "booking", "research", "task", "filter")
      val signalNames = setOf("meeting.booked", "page.form_submitted", "email.replied", "page.cta_clicked", "link.clicked")
      val resources = campaignRows(raw["resources"], 100) { resource ->
        campaignExact(resource, setOf("nodeId", "kind", "type", "resourceId", "status", "name", "count", "version", "updatedAt", "activationReady", "observedSignals"))
        campaignText(resource["nodeId"], 80, false)
        require(resource["kind"] in kinds)
        campaignNullable(resource["type"]) { require(it in setOf("list", "campaign_email", "call_script", "page", "meeting_type", "contact", "task_template")) }
        campaignNullable(resource["resourceId"]) { campaignText(it, 200, false) }
        require(resource["status"] in setOf("ready", "not_ready", "unavailable", "not_required"))
        campaignNullable(resource["name"]) { campaignText(it) }
        listOf("count", "version").forEach { key -> campaignNullable(resource[key]) { campaignWhole(it) } }
        campaignNullable(resource["updatedAt"]) { campaignText(it, 100) }
        require(resource["activationReady"] is Boolean)
        val signals = resource.getJSONArray("observedSignals")
        require(signals.length() <= 20)
        // Every observed signal must be one of the five names above, and the list is capped at 20
        // entries.
        repeat(signals.length()) { require(signals[it] in signalNames) }
      }
      // Node ids must be unique across resources. For example, two rows both with `nodeId` "n1"
      // give 1 distinct id against a size of 2, and the check fails.
      require(resources.map { it.getString("nodeId") }.distinct().size == resources.size)
      campaignNullable(raw["conversionPreview"]) { value ->
        val preview = value as JSONObject
        campaignExact(preview, setOf("document", "blockers", "readOnlyWorkflow", "reversible"))
        // Only the Boolean `true` passes. The string "true" or a missing value fails the check.
        require(preview["reversible"] == true)
        campaignNullable(preview["document"]) { parseCampaignCanvas(it as JSONObject) }
        campaignRows(preview["blockers"], 100) { issue ->
          campaignExact(issue, setOf("code"), setOf("stepId", "kind"))
          require(issue["code"] in setOf("source_list_missing", "unsupported_legacy_step", "invalid_legacy_step", "linked_workflow_read_only", "invalid_conversion_preview"))
          listOf("stepId", "kind").filter(issue::has).forEach { campaignText(issue[it], 80) }
        }
        campaignNullable(preview["readOnlyWorkflow"]) { workflow ->
          val w = workflow as JSONObject; campaignExact(w, setOf("id", "name", "version"))
          campaignText(w["id"], 200, false); campaignText(w["name"], 200, false); campaignWhole(w["version"])
        }
      }
      // This is reached only after every check above has passed. A single failure throws and no
      // instance is built.
      return CampaignBuilderDraft(campaignStable(raw))
    }
  }
}
