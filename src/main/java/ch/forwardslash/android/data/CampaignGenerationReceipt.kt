package ch.forwardslash.android.data

/** The raw response retained for a generation request, with its creation time. */
data class CampaignGenerationReceipt(val raw: String, val created: Long)
