/*
 * Renders a Compose panel that collects an IMAP/SMTP mailbox draft (address, incoming and outgoing
 * server settings, two passwords, folders to import and an import window) and turns it into a
 * confirmation payload. Every input lives in a MutableState supplied by the caller. The panel only
 * reads and writes those holders, so the draft survives recomposition and collapsing the panel.
 * Server lookup is handed to lookupMailboxSettings, which gets the busy, error, notice and server
 * states to update. The review button builds the payload with passwordMailboxPayload and puts it
 * in confirmationState, or puts the failure message in errorState.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailServerDraft
import ch.forwardslash.android.data.PersonalMailboxSettings
import ch.forwardslash.android.data.passwordMailboxPayload

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * The constructor holds only caller-owned state holders and callbacks. editable controls every
 * input, while enabled is only forwarded to lookupMailboxSettings.
 */
private class PasswordMailboxConnectPanelContent(
    private val expandedState: MutableState<Boolean>,
    private val settings: PersonalMailboxSettings,
    private val emailState: MutableState<String>,
    private val editable: Boolean,
    private val enabled: Boolean,
    private val busyState: MutableState<Boolean>,
    private val unknownAddressState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val onBusyChanged: (Boolean) -> Unit,
    private val noticeState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val imapState: MutableState<MailServerDraft>,
    private val smtpState: MutableState<MailServerDraft>,
    private val passwordState: MutableState<String>,
    private val smtpPasswordState: MutableState<String>,
    private val importDaysState: MutableState<Int>,
    private val foldersState: MutableState<Set<String>>,
    private val confirmationState: MutableState<JSONObject?>,
    private val onConnected: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Connect an IMAP/SMTP mailbox", style = MaterialTheme.typography.titleMedium)
        // The toggle is disabled while busyState is true, so the panel cannot be collapsed during
        // a running request.
        TextButton(
                onClick = {
                    expandedState.value = expandedState.value.not()
                },
                enabled = busyState.value.not(),
                content = {
                    Text(if (expandedState.value)
                            "Hide manual mailbox setup" else "Use IMAP/SMTP mailbox")
                }
            )
        // When collapsed, only the title and toggle are drawn, but the field values stay in their
        // state holders and reappear on expanding.
        if (expandedState.value) {
            Text("Use your own mailbox credentials or app password. TLS is required. Credentials stay in this draft until the connection is confirmed, and the server stores them encrypted.")
            if (settings.allowanceReached) Text("The server reports that the mailbox allowance is reached.")
            errorState.value?.let { FsBanner(it, true) }
            noticeState.value?.let { Text(it) }
            if (busyState.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // A non-null unknownAddressState shows an unresolved-outcome message for that address,
            // and its button simply calls onConnected.
            unknownAddressState.value?.let { address ->
                Text("Connection outcome for $address is unconfirmed. This endpoint has no safe replay contract. Refresh the mailbox list; a new matching connection will resolve this draft.")
                TextButton(
                        onClick = onConnected,
                        enabled = busyState.value.not(),
                        content = { Text("Refresh mailboxes") }
                    )
            }
            // take(320) truncates rather than rejects, so pasting a 400-character address keeps
            // its first 320 characters.
            OutlinedTextField(
                value = emailState.value,
                onValueChange = { emailState.value = it.take(320) },
                modifier = Modifier.fillMaxWidth(),
                enabled = editable,
                label = { Text("Email address") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // This button's enabled state follows editable, not enabled. The enabled value is
            // passed into lookupMailboxSettings instead.
            TextButton(
                    enabled = editable,
                    onClick = {
                        lookupMailboxSettings(
                            enabled,
                            onBusyChanged,
                            scope,
                            busyState,
                            unknownAddressState,
                            emailState,
                            errorState,
                            noticeState,
                            onSessionExpired,
                            api,
                            imapState,
                            smtpState
                        )
                    },
                    content = { Text("Look up server settings") }
                )
            // Each ServerFields call gets the current draft and a callback that replaces the whole
            // MailServerDraft, so every field edit writes a full copy.
            ServerFields(editable, "IMAP incoming", imapState.value, { imapState.value = it })
            ServerFields(editable, "SMTP outgoing", smtpState.value, { smtpState.value = it })
            // Both passwords are capped at 1024 characters. PasswordVisualTransformation only
            // masks the display, and the state still holds the typed text.
            OutlinedTextField(
                value = passwordState.value,
                onValueChange = { passwordState.value = it.take(1024) },
                modifier = Modifier.fillMaxWidth(),
                enabled = editable,
                label = { Text("IMAP password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            OutlinedTextField(
                value = smtpPasswordState.value,
                onValueChange = { smtpPasswordState.value = it.take(1024) },
                modifier = Modifier.fillMaxWidth(),
                enabled = editable,
                label = { Text("SMTP password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            // The first element of each pair ("inbox" or "sent") is what goes into foldersState,
            // and the second is the label. Because it is a Set, checking an already present key
            // adds no duplicate.
            listOf("inbox" to "Inbox", "sent" to "Sent").forEach { option ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Import ${option.second}")
                    Checkbox(
                        checked = foldersState.value.contains(option.first),
                        onCheckedChange = { checked -> foldersState.value = if (checked) foldersState.value + option.first else foldersState.value - option.first },
                        enabled = editable
                    )
                }
            }
            // The current choice is shown by its label. A stored 30 becomes "30 days", which
            // matches an entry built on the next line. A value outside 7, 30 and 90, such as 14,
            // gives a label with no matching entry.
            val daysOption = "${importDaysState.value} days"
            val daysOption2 = listOf(7, 30, 90).map { days -> days.toString() to "$days days" }
            // The selected key is a digit string such as "90", so toInt() turns it back into the
            // day count.
            SettingsChoice("Import recent messages", daysOption, daysOption2, editable, { value -> importDaysState.value = value.toInt() })
            // Review is allowed only while editable and while the server does not report the
            // mailbox allowance as reached.
            FsButton(
                "Review mailbox connection",
                {
                    // Building the payload validates the draft; a failure is shown as the error banner.
                    runCatching {
                        // Arguments go in this order: address, IMAP draft, SMTP draft, IMAP
                        // password, SMTP password, folder keys, day count. The returned JSONObject
                        // becomes the confirmation state.
                        passwordMailboxPayload(emailState.value, imapState.value, smtpState.value, passwordState.value, smtpPasswordState.value, foldersState.value, importDaysState.value)
                    }.fold(
                        onSuccess = { confirmationState.value = it },
                        onFailure = { errorState.value = it.message }
                    )
                },
                enabled = editable && settings.allowanceReached.not()
            )
        }
    }
    /**
     * ServerFields holds no state of its own. It draws one server block from draft and reports
     * every change through onChange.
     */
    @Composable
    private fun ServerFields(editable: Boolean, title: String, draft: MailServerDraft, onChange: (MailServerDraft) -> Unit) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        // Host input is truncated to 253 characters.
        OutlinedTextField(
            value = draft.host,
            onValueChange = { onChange(draft.copy(host = it.take(253))) },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = { Text("Host") },
            singleLine = true
        )
        // The port stays a string limited to five characters. The numeric keyboard is only a hint,
        // and this field does not check the content.
        OutlinedTextField(
            value = draft.port,
            onValueChange = { onChange(draft.copy(port = it.take(5))) },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        // Only the exact value "tls" shows as Implicit TLS. Any other value, including an empty
        // one, shows as STARTTLS until a choice writes "tls" or "starttls".
        SettingsChoice("TLS mode", if (draft.tls == "tls") "Implicit TLS" else "STARTTLS", listOf("tls" to "Implicit TLS", "starttls" to "STARTTLS"), editable, { onChange(draft.copy(tls = it)) })
        // The username is cut to 320 characters, the same limit as the email address field.
        OutlinedTextField(
            value = draft.username,
            onValueChange = { onChange(draft.copy(username = it.take(320))) },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = { Text("Username") },
            singleLine = true
        )
    }
}
