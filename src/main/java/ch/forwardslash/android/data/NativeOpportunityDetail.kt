/*
 * Holds one opportunity's fields, its linked company, people and owner, its history and its edit,
 * delete and move permissions, and derives a display label.
 */
package ch.forwardslash.android.data

data class NativeOpportunityDetail(
    val id: String,
    val name: String?,
    val value: Long?,
    val valuePeriod: String?,
    val confidence: Int?,
    val pipelineId: String?,
    val status: NativeOpportunityStatus?,
    val expectedCloseAt: String?,
    val campaignId: String?,
    val company: NativeOpportunityRef?,
    val people: List<NativeOpportunityRef>,
    val owner: NativeOpportunityRef?,
    val history: List<NativeOpportunityHistory>,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val canMove: Boolean,
) {
    /**
     * Uses a non-blank name, else a non-blank company name, else "Opportunity " plus id: a blank
     * name, null company and id "7" give "Opportunity 7".
     */
    val label: String
        get() = name?.takeIf(String::isNotBlank)
            ?: company?.name?.takeIf(String::isNotBlank)
            ?: "Opportunity $id"
}
