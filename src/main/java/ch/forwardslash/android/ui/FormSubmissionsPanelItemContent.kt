/*
 * Renders each form submission as one lazy list item showing its submission time, a contact link,
 * the answered fields, the notification status, the outcomes and, when allowed, a retry button.
 * The three MutableState parameters are shared with the caller. retryingId and loading decide
 * whether retry is possible. A retry tap only writes the submission into confirmation, so the real
 * retry is left to whatever code observes that state. Opening a contact is handed to onOpenContact
 * with the contact id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.FormSubmission
import ch.forwardslash.android.data.StatusTone
import ch.forwardslash.android.data.formSubmissionStateLabel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

internal fun LazyListScope.formSubmissionItems(
    submissions: List<FormSubmission>,
    onOpenContact: (String) -> Unit,
    retryingId: MutableState<String?>,
    loading: MutableState<Boolean>,
    confirmation: MutableState<FormSubmission?>,
) {
    items(submissions) { submission ->
        Column(modifier = Modifier.padding(vertical = 10.dp)) {
            // Falls back to a generic title when the timestamp is missing or cannot be parsed
            val title = submission.submittedAt?.let { submittedAt ->
                runCatching {
                    // Instant.parse accepts only ISO-8601 instants that carry a zone designator
                    // such as Z, so local date-time text throws and falls back to the generic
                    // title. The MEDIUM localized style follows the device locale and the system
                    // time zone.
                    Instant.parse(submittedAt)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
                }.getOrNull()
            } ?: "Submission"
            Text(text = title, style = MaterialTheme.typography.titleSmall)

            if (submission.contactId != null) {
                // The lambda reads contactId again with a safe call, so onOpenContact is never
                // given null even though the check above ran at composition time.
                TextButton(onClick = { submission.contactId?.let(onOpenContact) }) {
                    Text(text = "Open contact")
                }
            } else {
                Text(
                    text = "No linked contact",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            submission.answers.forEach { (label, value) ->
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = label, style = MaterialTheme.typography.labelMedium)
                // Only zero-length values get the placeholder; text made only of spaces is shown
                // as it is.
                val safeValue = value.ifEmpty { "(empty)" }
                Text(text = safeValue, style = MaterialTheme.typography.bodySmall)
            }

            // Only the exact strings "failed" and "delivered" get a red or green tone; any other
            // state, including differently cased text, is shown grey.
            FsStatusPill(
                "Notification: ${formSubmissionStateLabel(submission.notificationState)}",
                when (submission.notificationState) {
                    "failed" -> StatusTone.Red
                    "delivered" -> StatusTone.Green
                    else -> StatusTone.Grey
                },
            )
            // The banner depends only on the error code being present, not on the notification
            // state shown in the pill.
            submission.notificationErrorCode?.let { errorCode ->
                FsBanner("Notification delivery error: $errorCode", true)
            }

            submission.outcomes.forEach { (type, status) ->
                Text(
                    text = "${formSubmissionStateLabel(type)}: ${formSubmissionStateLabel(status)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (submission.notificationRetryable) {
                TextButton(
                    onClick = {
                        if (retryingId.value == null && !loading.value) {
                            confirmation.value = submission
                        }
                    },
                    enabled = retryingId.value == null && !loading.value,
                ) {
                    // Buttons are disabled while any retry runs, so the retrying label appears only
                    // on the row whose id matches retryingId, and the other rows keep their normal
                    // label.
                    with(RetryNotificationLabel(submission, retryingId)) { Label() }
                }
            }
        }
    }
}
