/*
 * Holds three independent flags, and equality compares all three of them.
 */
package ch.forwardslash.android.data

data class CampaignCallCapabilities(
    val human: Boolean,
    val dialler: Boolean,
    val aiAgent: Boolean,
)
