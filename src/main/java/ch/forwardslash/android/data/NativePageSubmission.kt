/*
 * Immutable value record of one submission, with its values held as a string-to-string map.
 */
package ch.forwardslash.android.data

data class NativePageSubmission(
    val id: String,
    val pageId: String,
    val blockId: String?,
    val kind: String,
    val submittedAt: String,
    val values: Map<String, String>,
    val contactId: String?,
    val recipient: PageSubmissionRecipient?,
    val delivery: PageSubmissionDelivery,
)
