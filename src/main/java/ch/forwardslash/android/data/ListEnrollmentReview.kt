/*
 * Immutable value pairing an enrollment preview with its view and agent; uncertain defaults to
 * false.
 */
package ch.forwardslash.android.data

data class ListEnrollmentReview(
    val viewId: String,
    val agentId: String,
    val agentName: String,
    val preview: ListEnrollmentPreview,
    val uncertain: Boolean = false,
)
