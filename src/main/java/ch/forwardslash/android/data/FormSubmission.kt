package ch.forwardslash.android.data

/**
 * Holds one form submission: answers and outcomes as ordered string pairs, notification state,
 * retryability and an optional contact id.
 */
data class FormSubmission(
    val id: String,
    val submittedAt: String?,
    val answers: List<Pair<String, String>>,
    val notificationState: String,
    val notificationRetryable: Boolean,
    val contactId: String? = null,
    val notificationErrorCode: String? = null,
    val outcomes: List<Pair<String, String>> = emptyList()
)
