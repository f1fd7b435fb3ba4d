/*
 * Describes one stage by id, label, type string and integer sort position.
 */
package ch.forwardslash.android.data

data class OpportunityStage(
    val id: String,
    val label: String,
    val type: String,
    val sort: Int,
)
