/*
 * Carries campaign draft input; from fills only content and sender, so csv and segments keep their
 * defaults.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class CampaignDraftInput(
    val csv: String = "",
    val segments: String = "{}",
    val content: String,
    val sender: String,
) {
    companion object {
        /**
         * Subject and body are trimmed before nesting, and any sender other than avery or rowan
         * becomes avery.
         */
        fun from(source: CampaignBuilderDraft) = CampaignDraftInput(
            content = campaignStable(JSONObject().put("", JSONObject().put("subject", campaignTrim(source.subject)).put("body", campaignTrim(source.body)))),
            sender = source.sender.takeIf { it in setOf("avery", "rowan") } ?: "avery",
        )
    }
}
