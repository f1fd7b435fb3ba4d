/*
 * Groups submission rows with a nullable nextCursor string and an integer total.
 */
package ch.forwardslash.android.data

data class NativePageSubmissions(
    val rows: List<NativePageSubmission>,
    val nextCursor: String?,
    val total: Int,
)
