/*
 * Shows a Compose form for connecting a mailbox over IMAP and SMTP with app passwords, and runs
 * both server calls it needs. Discover normalises the address, calls `api.discover` on the IO
 * dispatcher and fills the two `MailServerDraft` values from the reply. Connect only builds a JSON
 * payload into `confirmation`, which opens a dialog; Grant passes that payload to `connect`, which
 * posts it and turns the receipt into notices and errors. `busy` gates every action and is
 * mirrored to the caller through `onBusyChanged`. `unknownAddress` blocks new attempts after an
 * unclear outcome, until a `LaunchedEffect` finds a new manageable mailbox missing from
 * `baselineIds`.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailServerDraft
import ch.forwardslash.android.data.PersonalMailboxSettings
import ch.forwardslash.android.data.normalizeSafetyEmail
import ch.forwardslash.android.data.parseMailboxConnectReceipt
import ch.forwardslash.android.data.parseMailboxDiscovery
import ch.forwardslash.android.data.passwordMailboxPayload
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the form and confirmation dialog; `settings` supplies the current mailbox list and
 * allowance flag, and the callbacks report session expiry, busy changes and the end of every
 * connect attempt.
 */
@Composable
fun PasswordMailboxConnectPanel(
        api: ForwardslashApi,
        settings: PersonalMailboxSettings,
        enabled: Boolean,
        onSessionExpired: () -> Unit,
        onBusyChanged: (Boolean) -> Unit,
        onConnected: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on `api`, so passing a different `api` instance resets the
    // whole form, typed passwords included.
    var separateSmtpPassword by remember(api) { mutableStateOf(false) }
    var email by remember(api) { mutableStateOf("") }
    // The IMAP draft starts on port 993 with implicit TLS, and the SMTP draft below on 587 with
    // STARTTLS.
    var imap by remember(api) { mutableStateOf(MailServerDraft(port = "993", tls = "tls")) }
    var smtp by remember(api) { mutableStateOf(MailServerDraft(port = "587", tls = "starttls")) }
    var password by remember(api) { mutableStateOf("") }
    var smtpPassword by remember(api) { mutableStateOf("") }
    // No control in the panel changes this set, so every payload asks for the inbox and sent
    // folders.
    val folders by remember(api) { mutableStateOf(setOf("inbox", "sent")) }
    var lookbackDays by remember(api) { mutableStateOf(30) }
    var busy by remember(api) { mutableStateOf(false) }
    // Non-null while a connect attempt has an unknown outcome; it disables Discover, Connect and
    // Grant, and holds the address that a later listing must match.
    var unknownAddress by remember(api) { mutableStateOf<String?>(null) }
    // Mailbox ids listed before the latest connect request, so the effect below only accepts a
    // mailbox that appeared afterwards.
    var baselineIds by remember(api) { mutableStateOf<Set<String>>(emptySet()) }
    // The pending request payload: a non-null value opens the dialog, and because it carries the
    // passwords it is cleared together with them.
    var confirmation by remember(api) { mutableStateOf<JSONObject?>(null) }
    var error by remember(api) { mutableStateOf<String?>(null) }
    var notice by remember(api) { mutableStateOf<String?>(null) }

    // Called only once a mailbox id is confirmed, so after a failed attempt the passwords stay
    // filled in for a retry.
    fun clearSecrets() {
        password = ""
        smtpPassword = ""
        confirmation = null
    }

    fun discover() {
        if (!enabled || busy || unknownAddress != null) return
        val address =
                try {
                    normalizeSafetyEmail(email)
                } catch (e: Throwable) {
                    error = e.message
                    return
                }
        // `busy` is raised before the coroutine starts and lowered in `finally`, so the controls
        // come back even if the request throws.
        busy = true
        onBusyChanged(busy)
        error = null
        notice = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { discoverResponse(api, address) }
                // A 401 notifies the caller but does not stop processing; the response is still
                // parsed below.
                if (response.status == 401) onSessionExpired()
                val discovery =
                        if (response.isSuccess) parseMailboxDiscovery(response.body, address) else null
                if (discovery != null) {
                    // The field is replaced by the normalised address that discovery actually
                    // used.
                    email = address
                    // Only an `autoconfig` result overwrites both drafts, and its `imap` and
                    // `smtp` are asserted non-null. Any other source keeps the user's entries and
                    // only fills empty usernames: "" becomes the address, while "bob" stays "bob".
                    if (discovery.source == "autoconfig") {
                        imap = discovery.imap!!
                        smtp = discovery.smtp!!
                        notice = "Suggested server settings loaded. Review them before connecting."
                    } else {
                        imap = imap.copy(username = imap.username.ifEmpty { address })
                        smtp = smtp.copy(username = smtp.username.ifEmpty { address })
                        notice =
                                "Automatic settings were unavailable. Enter your provider's IMAP and SMTP settings."
                    }
                    // A provider hint replaces the notice set above; any provider value other than
                    // "google" is named Microsoft.
                    discovery.provider?.let { provider ->
                        val name = if (provider == "google") "Google" else "Microsoft"
                        notice =
                                "This domain appears to use $name. Prefer its OAuth setup in authenticated web Settings, or use provider-supported app passwords."
                    }
                } else {
                    error = response.message ?: "Mail server settings could not be discovered."
                }
            } finally {
                busy = false
                onBusyChanged(busy)
            }
        }
    }

    fun connect(payload: JSONObject) {
        // Besides the shared guards, a reached allowance also blocks the request, because the
        // Grant button does not check it.
        if (!enabled || busy || unknownAddress != null || settings.allowanceReached) return
        val address = payload.getString("email")
        // The payload email is already trimmed and lowercased by the Connect button, and listed
        // addresses are treated the same way. Only a manageable mailbox that is not disconnected
        // counts, so re-adding an address whose mailbox is disconnected is allowed.
        if (settings.mailboxes.any { mailbox ->
                    if (mailbox.address?.trim()?.lowercase() == address)
                            mailbox.actions["manage"] == true && mailbox.state != "disconnected"
                    else false
                }) {
            confirmation = null
            error =
                "You already have this mailbox. Manage or disconnect the current connection before adding another."
            return
        }
        // The snapshot is taken before the request, so a mailbox this attempt creates will not be
        // in the baseline.
        baselineIds = settings.mailboxes.map { it.id }.toSet()
        busy = true
        onBusyChanged(busy)
        error = null
        notice = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { connectResponse(api, payload) }
                if (response.status == 401) onSessionExpired()
                val receipt =
                        if (response.isSuccess) parseMailboxConnectReceipt(response.body, address)
                        else null
                if (receipt != null) {
                    confirmation = null
                    // A receipt without an id means nothing was connected; the passwords are kept
                    // so the user can try again.
                    notice =
                            if (receipt.id == null) "No mailbox connected."
                            else
                                    "Mailbox connected. Sending: ${if (receipt.sending) "available" else "unavailable"}; syncing: ${if (receipt.inbox) "available" else "unavailable"}."
                    // Each failed side gets its own message, e.g. a receipt with sending false and
                    // `sendingError` "tls_failed" gives "SMTP: TLS verification failed. Check
                    // hostname, port and TLS mode."
                    if (!receipt.sending || !receipt.inbox) {
                        error =
                                listOfNotNull(
                                                if (!receipt.sending) "SMTP: ${receipt.sendingError.userMessage()}" else null,
                                                if (!receipt.inbox) "IMAP: ${receipt.inboxError.userMessage()}" else null,
                                        )
                                        .joinToString(" ")
                    }
                    if (receipt.id != null) {
                        clearSecrets()
                    }
                } else {
                    confirmation = null
                    // Keep the address so a mailbox that appears later can be recognised.
                    if (retainTargetCommand(response.status, response.errorCode, false))
                            unknownAddress = address
                    error =
                            response.message
                                    ?: "The mailbox connection outcome is unknown. Refresh the mailbox list before starting another attempt."
                }
            } finally {
                busy = false
                onBusyChanged(busy)
            }
            // Runs after `finally`, on both success and failure, so the caller can refresh
            // `settings`; an exception from the request skips it.
            onConnected()
        }
    }

    // A connection with an unknown outcome is settled once a new, manageable mailbox for it is listed.
    LaunchedEffect(settings, unknownAddress) {
        // Reruns whenever `settings` or `unknownAddress` changes, and does nothing while no
        // outcome is pending.
        val address = unknownAddress ?: return@LaunchedEffect
        for (mailbox in settings.mailboxes) {
            // A match must be absent from the pre-request baseline, have the same trimmed
            // lowercase address and be manageable; an older mailbox for the same address never
            // settles the attempt.
            if (mailbox.id !in baselineIds &&
                    mailbox.address?.trim()?.lowercase() == address &&
                    mailbox.actions["manage"] == true) {
                unknownAddress = null
                clearSecrets()
                notice = "A new mailbox for $address is now listed. Review its sending and syncing capabilities."
                break
            }
        }
    }

    // Shared gate for Discover, Connect and Grant.
    val ready = enabled && !busy && unknownAddress == null

    FsCard {
        OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email address") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        // The button is hidden, not just disabled, while the panel is busy, disabled or waiting on
        // an unknown outcome.
        if (ready) {
            TextButton(onClick = { discover() }) { Text("Discover") }
        }
        OutlinedTextField(
                value = imap.host.orEmpty(),
                onValueChange = { imap = imap.copy(host = it) },
                label = { Text("IMAP host") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
                value = imap.port,
                onValueChange = { imap = imap.copy(port = it) },
                label = { Text("IMAP port") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
                value = imap.username,
                onValueChange = { imap = imap.copy(username = it) },
                label = { Text("IMAP username") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        // One app password serves both servers unless the separate SMTP password option is
        // checked.
        OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("App password") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
                value = smtp.host.orEmpty(),
                onValueChange = { smtp = smtp.copy(host = it) },
                label = { Text("SMTP host") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
                value = smtp.port,
                onValueChange = { smtp = smtp.copy(port = it) },
                label = { Text("SMTP port") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
                value = smtp.username,
                onValueChange = { smtp = smtp.copy(username = it) },
                label = { Text("SMTP username") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                    checked = separateSmtpPassword,
                    onCheckedChange = { separateSmtpPassword = it },
                    enabled = !busy,
            )
            Text("Use a separate SMTP password")
        }
        // While unchecked, the hidden field keeps its value, but the payload ignores it and sends
        // the main password to SMTP.
        if (separateSmtpPassword) {
            OutlinedTextField(
                    value = smtpPassword,
                    onValueChange = { smtpPassword = it },
                    label = { Text("SMTP app password") },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
                value = lookbackDays.toString(),
                onValueChange = { value -> value.toIntOrNull()?.let { lookbackDays = it } },
                label = { Text("Days to sync") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
        )
        error?.let { FsBanner(it, true) }
        notice?.let { FsBanner(it, false) }
        // Makes no network call; it only snapshots the form into `confirmation`, with the email
        // trimmed and lowercased to match the duplicate check in `connect`.
        Button(
                onClick = {
                    error = null
                    // The payload builder checks the servers, password, folders and import age; its
                    // message is shown and no dialog opens when a value is refused.
                    confirmation = runCatching {
                        passwordMailboxPayload(email.trim().lowercase(), imap, smtp, password,
                            if (separateSmtpPassword) smtpPassword else "", folders, lookbackDays)
                    }.getOrElse { error = it.message; null }
                },
                enabled = ready && !settings.allowanceReached,
        ) { Text("Connect") }
    }

    // The dialog cannot be dismissed while a request is running, and Grant sends the payload
    // captured when Connect was pressed, not later edits to the form.
    confirmation?.let { requested ->
        AlertDialog(
                onDismissRequest = {
                    if (!busy) confirmation = null
                },
                confirmButton = {
                    TextButton(
                        onClick = { connect(requested) },
                        enabled = ready,
                    ) { Text("Grant") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { confirmation = null },
                        enabled = !busy,
                    ) { Text("Cancel") }
                },
                title = { Text("Grant the assistant mail access") },
                text = {
                    Column {
                        Text(
                                "Allow the server to read selected recent folders and send mail from " +
                                        requested.optString("email") +
                                        "? IMAP and SMTP are tested separately; partial connections are reported.",
                        )
                        error?.let { FsBanner(it, true) }
                    }
                },
        )
    }
}

/**
 * Maps server failure codes to guidance; null and any unrecognised code fall back to the generic
 * provider message.
 */
private fun String?.userMessage(): String =
        when (this) {
            "authentication_failed" -> "Authentication failed. Check the username and app password."
            "tls_failed" -> "TLS verification failed. Check hostname, port and TLS mode."
            else -> "Provider unavailable. Check settings and try later."
        }
