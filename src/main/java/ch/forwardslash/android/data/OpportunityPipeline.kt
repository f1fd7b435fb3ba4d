/*
 * Pairs a pipeline's id and name with its list of stages.
 */
package ch.forwardslash.android.data

data class OpportunityPipeline(
    val id: String,
    val name: String,
    val stages: List<OpportunityStage>,
)
