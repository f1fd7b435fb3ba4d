/*
 * Renders the authorized-sender part of the email settings: a sender picker, a status summary for
 * the chosen sender, buttons that request a personal or workspace default, and editable plain-text
 * and HTML signature fields. All state is held in the MutableState holders and the signatures map
 * passed in, so selection and drafts survive recomposition and are shared with the caller. Every
 * action builds its payload inside runCatching, hands a successful payload to propose with a
 * command name, and writes any exception message into error. Signature drafts in signatures are
 * compared with the saved copies in settings to decide whether Save and Discard are enabled.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.SettingsEmailSignature
import ch.forwardslash.android.data.canManageWorkspace
import ch.forwardslash.android.data.emailSenderDefaultPayload
import ch.forwardslash.android.data.emailSignaturePayload

// Card content listing the authorized senders with their default and signature controls.
internal class EmailSettingsSenderContent(
    private val settings: CrmEmailSettings,
    private val enabled: Boolean,
    private val selectedSender: MutableState<String?>,
    private val viewerRole: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pending: MutableState<EmailSettingsCommand?>,
    private val viewerUserId: MutableState<String>,
    private val confirmation: MutableState<EmailSettingsCommand?>,
    private val signatures: SnapshotStateMap<String, SettingsEmailSignature>,
) {

    /**
     * Declared on ColumnScope, so it can only be called from inside a column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Text("Authorized senders", style = MaterialTheme.typography.titleMedium)
        // With no senders, the early return leaves only the heading and this hint, so no picker or
        // actions appear.
        if (settings.senders.isEmpty()) {
            Text("No authorized mailbox senders are available. Connect and verify a mailbox to manage sender signatures and defaults.")
            return
        }
        // This is null when nothing is selected or the selected id is no longer in
        // settings.senders; the picker then shows "Choose sender" and everything below is skipped.
        val sender = settings.senders.firstOrNull { it.id == selectedSender.value }
        // Labels fall back to the address when name is null, e.g. an unnamed sender a@x shows as
        // "a@x · a@x".
        SettingsChoice(
            "Sender",
            sender?.let { "${it.name ?: it.address} · ${it.address}" } ?: "Choose sender",
            settings.senders.map { it.id to "${it.name ?: it.address} · ${it.address}" },
            enabled,
            { selectedSender.value = it },
        )
        sender?.let {
            // Unrecognized provider codes fall through to a generic label instead of failing.
            val provider = when (it.provider) {
                "microsoft-graph", "microsoft" -> "Microsoft 365"
                "imap-smtp", "smtp" -> "SMTP"
                "google-mail" -> "Google"
                else -> "Connected mailbox"
            }
            // Every visibility other than "private", including "workspace", is labeled as shared.
            val visibility = if (it.visibility == "private") "Personal mailbox" else "Shared mailbox"
            // defaultSource is only read when the sender is the current default.
            val defaultStatus = if (it.isDefault) {
                val source = when (it.defaultSource) {
                    "personal" -> "Your preference"
                    "workspace" -> "Workspace preference"
                    "own" -> "Your mailbox"
                    else -> "Automatic selection"
                }
                "Current sender default · $source"
            } else {
                "Available sender"
            }
            Text("$provider · Sending enabled · $visibility")
            Text(defaultStatus)
            TextButton(
                onClick = {
                    runCatching {
                        // The payload builder receives the viewer role and the whole settings, and
                        // may throw; its message then becomes the shown error and propose is not
                        // called.
                        emailSenderDefaultPayload(
                            it.id,
                            "personal",
                            viewerRole.value,
                            settings,
                        )
                    }.onSuccess { payload -> propose(busy, loading, pending, viewerUserId, confirmation, "set_sender_default", payload) }
                        .onFailure { throwable -> error.value = throwable.message }
                },
                enabled = enabled,
            ) { Text("Make me default") }
            // The workspace button needs both a managing role and a visibility of exactly
            // "workspace".
            if (canManageWorkspace(viewerRole.value) && it.visibility == "workspace") {
                TextButton(
                    onClick = {
                        runCatching {
                            emailSenderDefaultPayload(
                                it.id,
                                "workspace",
                                viewerRole.value,
                                settings,
                            )
                        }.onSuccess { payload -> propose(busy, loading, pending, viewerUserId, confirmation, "set_sender_default", payload) }
                            .onFailure { throwable -> error.value = throwable.message }
                    },
                    enabled = enabled,
                ) { Text("Make workspace default") }
            }
            // A missing entry on either side counts as an empty text and HTML pair, so a sender
            // without any signature starts with Save disabled.
            val saved = settings.signatures[it.id] ?: SettingsEmailSignature("", "")
            val current = signatures[it.id] ?: SettingsEmailSignature("", "")
            Text("Sender signature", style = MaterialTheme.typography.titleMedium)
            Text("Blank fields use the built-in default. The server removes unsupported HTML.")
            // Each edit stores a copy of the draft with only the text changed, cut to 50,000
            // characters; pasting 60,000 characters keeps the first 50,000.
            OutlinedTextField(
                value = current.text,
                onValueChange = { value -> signatures[it.id] = current.copy(text = value.take(50_000)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("Plain-text footer") },
            )
            // The same limit and copy rule applies to the HTML field, so editing one field never
            // clears the other.
            OutlinedTextField(
                value = current.html,
                onValueChange = { value -> signatures[it.id] = current.copy(html = value.take(50_000)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("HTML footer") },
            )
            // Both buttons are enabled only while the draft differs from the saved signature.
            Row {
                TextButton(
                    onClick = {
                        runCatching {
                            // The payload is built from the draft as it stood in this composition.
                            emailSignaturePayload(
                                it.id,
                                current,
                                settings,
                            )
                        }.onSuccess { payload -> propose(busy, loading, pending, viewerUserId, confirmation, "set_signature", payload) }
                            .onFailure { throwable -> error.value = throwable.message }
                    },
                    enabled = enabled && current != saved,
                ) { Text("Save signature") }
                // Writing the saved copy back makes the draft equal to it, which disables both
                // buttons on the next composition.
                TextButton(onClick = { signatures[it.id] = saved }, enabled = enabled && current != saved) { Text("Discard") }
            }
            // Only a non-empty saved plain-text footer is shown here; the saved HTML footer is
            // never displayed.
            if (saved.text.isNotEmpty()) {
                Text("Saved plain-text footer", style = MaterialTheme.typography.labelLarge)
                Text(saved.text)
            }
        }
    }
}
