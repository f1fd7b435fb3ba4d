/*
 * One page of a campaign's recipient preflight, as parseCampaignPreflight reads it.
 */
package ch.forwardslash.android.data

data class CampaignPreflightRecipient(val emailId: String, val email: String?, val outcome: String, val reason: String)

data class CampaignPreflightPage(
    val items: List<CampaignPreflightRecipient>,
    val total: Int,
    val remaining: Int,
    val complete: Boolean,
    val verdict: String,
)
