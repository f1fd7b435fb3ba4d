/*
 * Holds one opportunity, with most fields, including value, confidence and close date, kept as
 * nullable strings.
 */
package ch.forwardslash.android.data

data class OpportunityRecord(
    val id: String,
    val name: String,
    val companyName: String?,
    val contactName: String?,
    val stageId: String,
    val stageLabel: String?,
    val value: String?,
    val valuePeriod: String?,
    val confidence: String?,
    val ownerName: String?,
    val expectedCloseAt: String?,
    val ownerId: String? = null,
)
