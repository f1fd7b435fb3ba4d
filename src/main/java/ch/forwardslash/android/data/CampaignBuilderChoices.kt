/*
 * Plain value holder for campaign builder choice strings and a list total.
 */
package ch.forwardslash.android.data

data class CampaignBuilderChoices(
    val people: String,
    val sequences: String,
    val lists: String,
    val listTotal: Long
)
