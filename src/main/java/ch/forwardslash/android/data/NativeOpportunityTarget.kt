/*
 * Value of four required, non-null strings: id, pipelineId, label and type.
 */
package ch.forwardslash.android.data

data class NativeOpportunityTarget(
    val id: String,
    val pipelineId: String,
    val label: String,
    val type: String
)
