/*
 * Shows one email's details. A keyed effect fetches the email off the main thread and turns a
 * fixed set of JSON keys into label/value pairs, which the layout then renders. Loading, error and
 * field state are remembered per emailId, so opening another email resets them and restarts the
 * fetch. A 401 hands control to onSessionExpired, while other failures or an empty result show an
 * error banner. The attachment and reply panels appear only after a successful load.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.isSensitiveCrmFieldKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun EmailDetailScreen(
    api: ForwardslashApi,
    emailId: String,
    fallbackTitle: String,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on emailId so a new id starts in the loading state instead of showing the previous
    // email's fields.
    var loading by remember(emailId) { mutableStateOf(true) }
    var error by remember(emailId) { mutableStateOf<String?>(null) }
    var fields by remember(emailId) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(emailId) {
        loading = true
        error = null
        // Runs the blocking request on the IO dispatcher; the effect is cancelled and restarted
        // whenever emailId changes.
        val response = withContext(Dispatchers.IO) { api.emailDetail(emailId) }
        when {
            response.status == 401 -> {
                // Leave the screen as is; the caller handles the expired session
                onSessionExpired()
                // Returning here skips the final loading reset, so the skeleton stays visible.
                return@LaunchedEffect
            }
            !response.isSuccess -> error = response.message ?: "This email could not be loaded."
            else -> {
                // Accepts the email wrapped as data.email, as data alone, or as the bare body,
                // because each optJSONObject miss falls back to the outer object.
                val data = response.body?.optJSONObject("data") ?: response.body
                val item = data?.optJSONObject("email") ?: data
                fields = listOf(
                    "subject",
                    "fromAddr",
                    "email",
                    "direction",
                    "status",
                    "sentAt",
                    "createdAt",
                    "bodyText",
                    "body",
                    "dryRun"
                ).mapNotNull { key ->
                    val value = item?.opt(key)
                    // Blank strings and non-scalar values such as objects, arrays or JSON null are
                    // dropped; for example dryRun true becomes the text "true" and a count of 0
                    // becomes "0".
                    val text = when (value) {
                        is String -> value.takeIf { it.isNotBlank() }
                        is Number, is Boolean -> value.toString()
                        else -> null
                    }
                    // Keys flagged by isSensitiveCrmFieldKey are never shown, and each value is
                    // cut to 12000 characters; the order follows the key list above.
                    if (text == null || isSensitiveCrmFieldKey(key)) null else key to text.take(12000)
                }
                // A response where every key is missing, blank or filtered counts as a failure, so
                // the screen never shows an empty list.
                if (fields.isEmpty()) error = "The email response did not include readable details."
            }
        }
        loading = false
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        // The subject becomes the heading, with fallbackTitle used while loading or when no
        // subject is present; the list below excludes it.
        Text(
            text = fields.firstOrNull { it.first == "subject" || it.first == "title" }?.second ?: fallbackTitle,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(12.dp))
        when {
            loading -> FsLoadingSkeleton(label = "Loading email")
            error != null -> FsBanner(message = error ?: "This email could not be loaded.", isError = true)
            else -> LazyColumn(modifier = Modifier.weight(1f)) {
                // Item keys are unique because each label comes once from the fixed key list.
                items(fields.filterNot { it.first == "subject" || it.first == "title" }, key = { it.first }) { (key, value) ->
                    FsLabeledValue(label = key, value = value)
                }
            }
        }
        // The panels mount only after a successful load, so they never fetch for an email that
        // failed or hit an expired session.
        if (!loading && error == null) {
            InboxEmailAttachmentsPanel(
                api = api,
                emailId = emailId,
                onSessionExpired = onSessionExpired
            )
            EmailReplyPanel(
                api = api,
                emailId = emailId,
                onSessionExpired = onSessionExpired
            )
        }
    }
}
