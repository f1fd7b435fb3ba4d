/*
 * Renders a reply box for one email and sends its trimmed text through
 * ForwardslashApi.replyToEmail together with a request key. All state is keyed on emailId, so
 * switching emails starts fresh. send copies the text into pendingBody before the call. A Recorded
 * receipt clears the draft and rolls a new key. Any other outcome may keep the held text and key,
 * shows an error and sets retryAt, which the LaunchedEffect turns into retryReady. While text is
 * held the field is locked, and the user can only retry or discard through a confirmation dialog.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.EmailReplyReceipt
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.emailReplyStatus
import ch.forwardslash.android.data.parseEmailReplyReceipt
import ch.forwardslash.android.data.retainEmailReply
import java.util.UUID
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EmailReplyPanel(
    api: ForwardslashApi,
    emailId: String,
    onSessionExpired: () -> Unit,
    enabled: Boolean = true,
) {
    var body by rememberSaveable(emailId) { mutableStateOf("") }
    // The key changes on every edit, after a recorded reply and on discard. Between those events
    // it stays fixed, so a retry sends the same key as the first attempt.
    var requestKey by rememberSaveable(emailId) { mutableStateOf(UUID.randomUUID().toString()) }
    // The exact text that was sent. A non-null value means the outcome of that send is still
    // unresolved, and it is saveable so the state survives recreation.
    var pendingBody by rememberSaveable(emailId) { mutableStateOf<String?>(null) }
    var sending by remember(emailId) { mutableStateOf(false) }
    var error by rememberSaveable(emailId) { mutableStateOf<String?>(null) }
    var status by rememberSaveable(emailId) { mutableStateOf<String?>(null) }
    var review by remember(emailId) { mutableStateOf(false) }
    // Wall-clock millis before which retry is blocked; 0 means ready at once.
    var retryAt by rememberSaveable(emailId) { mutableStateOf(0L) }
    var retryReady by remember(emailId) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Restarts whenever retryAt changes. For example, retryAfterSeconds 30 sets retryAt to now +
    // 30000, retryReady becomes false, and it turns true after about 30 s. The floor of 0 covers
    // time that passes between the two clock reads.
    LaunchedEffect(retryAt) {
        retryReady = System.currentTimeMillis() >= retryAt
        if (!retryReady) {
            delay((retryAt - System.currentTimeMillis()).coerceAtLeast(0L))
            retryReady = true
        }
    }

    fun send() {
        if (sending || !enabled || !retryReady) return
        val recovering = pendingBody != null
        // A held text takes priority over the field. If nothing is held and the trimmed field is
        // empty, ifEmpty returns from send before any state changes.
        val commandBody = pendingBody ?: body.trim().ifEmpty { return }
        pendingBody = commandBody
        sending = true
        error = null
        status = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.replyToEmail(emailId, commandBody, requestKey)
                }
                // Session expiry is reported, but the response is still parsed and shown below.
                if (response.status == 401) onSessionExpired()
                val receipt = parseEmailReplyReceipt(response)
                when (receipt) {
                    is EmailReplyReceipt.Recorded -> {
                        body = ""
                        pendingBody = null
                        requestKey = UUID.randomUUID().toString()
                        status = emailReplyStatus(receipt)
                    }
                    else -> {
                        // retainEmailReply decides whether the held text and key survive. If they
                        // are dropped, the next send uses the field text with a fresh key. body
                        // itself is kept in either case.
                        if (!retainEmailReply(response, receipt, recovering)) {
                            pendingBody = null
                            requestKey = UUID.randomUUID().toString()
                        }
                        error = when {
                            receipt is EmailReplyReceipt.Blocked ->
                                "The server blocked this reply or is still checking the same command. Delivery is unconfirmed. Your draft is still here."
                            response.isSuccess ->
                                "The reply receipt could not be verified. Your draft is still here. Retry the same request."
                            else ->
                                response.message ?: "Reply could not be verified. Your draft is still here."
                        }
                        // The server's wait is clamped to 0..86400 s, and null counts as 0. For
                        // example, 100000 s becomes 86,400,000 ms from now.
                        retryAt = System.currentTimeMillis() +
                            ((response.retryAfterSeconds ?: 0L).coerceIn(0L, 86_400L) * 1000)
                    }
                }
            } finally {
                // Runs even when the call or parsing throws, so the button and field are
                // re-enabled.
                sending = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each edit is cut to 100,000 chars, replaces the key and clears messages. The field is
        // disabled while text is held, so the held text cannot diverge from what was sent.
        OutlinedTextField(
            value = body,
            onValueChange = {
                body = it.take(100_000)
                requestKey = UUID.randomUUID().toString()
                error = null
                status = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !sending && pendingBody == null,
            label = { Text("Reply") },
            maxLines = 8,
            minLines = 3,
        )
        error?.let { FsBanner(it, true) }
        status?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }
        if (pendingBody != null && !sending) {
            Text(
                "The draft and request key are held until this reply is resolved.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label takes the first matching case. Since body is only cleared on Recorded, a
            // held draft still passes the isNotBlank check.
            FsButton(
                when { sending -> "Sending…"; !retryReady -> "Wait before retrying"; pendingBody != null -> "Retry same reply"; else -> "Send reply" },
                { send() },
                enabled = enabled && !sending && retryReady && body.isNotBlank(),
            )
            // Discard is offered only for a held text with no request in flight.
            if (pendingBody != null && !sending) {
                TextButton(
                    onClick = { review = true },
                    enabled = enabled,
                ) { Text("Discard") }
            }
        }
    }

    if (review) {
        // Confirming drops the held text and its key and clears the error. body stays, so the
        // field reopens with the same text, and status is left as it was.
        AlertDialog(
            onDismissRequest = { review = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingBody = null
                        requestKey = UUID.randomUUID().toString()
                        review = false
                        error = null
                    },
                ) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { review = false }) { Text("Keep") }
            },
            title = { Text("Delivery is unconfirmed") },
            text = {
                Text(
                    "Discarding this reply severs follow-up correlation from the request you may already have sent. Keeping it protects any reply that is later recorded, but the visible draft cannot be edited until the unresolved status clears. A server-held reply remains retryable until it expires; a dispatch-unknown pause needs review after the original request is known dead.",
                )
            },
        )
    }
}
