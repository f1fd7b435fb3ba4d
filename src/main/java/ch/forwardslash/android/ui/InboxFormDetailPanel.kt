/*
 * Shows one inbox form submission inside a card. It fetches the submission off the main thread,
 * parses it, and renders the page title, submission time, submitter name and email, each answer,
 * and links to the contact and the page. The detail, loading flag, error and reload counter are
 * remembered under api and submissionId, so switching to another submission starts them fresh. A
 * read that cannot be parsed leaves the earlier detail on screen beside an error banner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxFormDetail
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.parseInboxFormDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun InboxFormDetailPanel(
    api: ForwardslashApi,
    submissionId: String,
    onSessionExpired: () -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenPage: (String) -> Unit,
) {
    var detail by remember(api, submissionId) { mutableStateOf<InboxFormDetail?>(null) }
    var loading by remember(api, submissionId) { mutableStateOf(false) }
    var error by remember(api, submissionId) { mutableStateOf<String?>(null) }
    // The counter only serves as a trigger: each increment changes a LaunchedEffect key, which
    // cancels any running fetch and starts a new one.
    var reload by remember(api, submissionId) { mutableStateOf(0) }

    LaunchedEffect(api, submissionId, reload) {
        loading = true
        error = null
        try {
            val result = withContext(Dispatchers.IO) { api.getInboxFormDetail(submissionId) }
            // On a 401 status the caller is told through onSessionExpired before the result goes
            // on to be parsed.
            if (result.status == 401) {
                onSessionExpired()
            }
            val parsed = parseInboxFormDetail(result, submissionId)
            if (parsed != null) {
                detail = parsed
            } else {
                // The detail is not cleared here, so answers from the last successful load stay
                // visible under the banner.
                error = result.message ?: "This form submission could not be read. Previously loaded answers remain displayed."
            }
        } finally {
            // Runs even when the fetch throws or the effect is cancelled, so the spinner hides and
            // Refresh is enabled again.
            loading = false
        }
    }

    FsCard {
        Text("Form submission", style = MaterialTheme.typography.titleMedium)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { FsBanner(it, isError = true) }
        detail?.let { current ->
            val openPage = remember(onOpenPage, current) { { onOpenPage(current.pageId) } }
            Text(current.pageTitle, style = MaterialTheme.typography.titleLarge)
            Text(formatTaskDueAt(current.submittedAt) ?: "Date unavailable", style = MaterialTheme.typography.bodySmall)
            listOfNotNull(current.name, current.email).forEach { Text(it) }
            current.answers.forEach { answer ->
                Text(answer.label, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
                Text(answer.value)
                Spacer(Modifier.height(6.dp))
            }
            if (current.answers.isEmpty()) Text("No readable answers are available.")
            current.contactId?.let { contactId ->
                val openContact = remember(onOpenContact, contactId) { { onOpenContact(contactId) } }
                TextButton(onClick = openContact) { Text("View contact") }
            }
            TextButton(onClick = openPage) { Text("View page") }
        }
        // Disabled while loading, so taps cannot restart a fetch that is still running.
        TextButton(onClick = { reload += 1 }, enabled = !loading) { Text("Refresh answers") }
    }
}
