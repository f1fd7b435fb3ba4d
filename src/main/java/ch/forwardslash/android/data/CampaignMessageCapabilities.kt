package ch.forwardslash.android.data

/** Which message channels besides email are available. */
data class CampaignMessageCapabilities(
    val sms: Boolean,
    val linkedInManual: Boolean,
)
