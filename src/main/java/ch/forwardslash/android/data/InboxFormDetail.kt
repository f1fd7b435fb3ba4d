/*
 * Form submission record with an ordered list of answers; name, email and contactId may be null.
 */
package ch.forwardslash.android.data

data class InboxFormDetail(
    val id: String,
    val pageId: String,
    val pageTitle: String,
    val submittedAt: String,
    val kind: String,
    val name: String?,
    val email: String?,
    val answers: List<InboxFormAnswer>,
    val contactId: String?,
)
