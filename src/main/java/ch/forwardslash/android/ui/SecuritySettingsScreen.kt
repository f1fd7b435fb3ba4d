/*
 * Renders the account security screen and runs its server commands: loading two-step verification
 * status, starting TOTP setup, confirming it with a six-digit code, disabling it, and changing the
 * password. All state sits in Compose state holders remembered per api, so the local functions and
 * the layout read and write the same values and the screen recomposes from them. Each command
 * first checks the busy and loading flags, sets one of them, calls the api on Dispatchers.IO
 * inside a coroutine and clears the flag in finally, so at most one request runs at a time. Setup,
 * confirm and disable send an idempotency key from the keys map, and retainTargetCommand decides
 * whether that key survives, so a retry after an unclear outcome resends the same key and payload.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.forwardslash.android.data.AccountTwoFactor
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.accountPasswordPayload
import ch.forwardslash.android.data.parseAccountTwoFactor
import ch.forwardslash.android.data.parseTwoFactorRecoveryCodes
import ch.forwardslash.android.data.parseTwoFactorSecret
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.twoFactorCodePayload
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable for the security settings; onSessionExpired is called on every 401 response, and
 * onOpenSessions is wired to the Sessions button.
 */
@Composable
fun SecuritySettingsScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onOpenSessions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the composition, so requests it launches are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Every holder is keyed on api, so a new api instance starts with a null status, empty fields
    // and an empty key map.
    val twoFactor = remember(api) { mutableStateOf<AccountTwoFactor?>(null) }
    val loading = remember(api) { mutableStateOf(false) }
    // busy covers setup, confirm, disable and password commands, while loading covers only the
    // status fetch; every action checks both.
    val busy = remember(api) { mutableStateOf(false) }
    val error = remember(api) { mutableStateOf<String?>(null) }
    val notice = remember(api) { mutableStateOf<String?>(null) }
    val setupSecret = remember(api) { mutableStateOf<String?>(null) }
    val confirmationCode = remember(api) { mutableStateOf("") }
    // Set only while a confirm request's key is retained; retries then send this code instead of
    // whatever is in the field.
    val pendingConfirmationCode = remember(api) { mutableStateOf<String?>(null) }
    val recoveryCodes = remember(api) { mutableStateOf<List<String>?>(null) }
    val disableDialog = remember(api) { mutableStateOf(false) }
    val disableCode = remember(api) { mutableStateOf("") }
    // Same role as pendingConfirmationCode, but for the disable command.
    val pendingDisableCode = remember(api) { mutableStateOf<String?>(null) }
    val currentPassword = remember(api) { mutableStateOf("") }
    val newPassword = remember(api) { mutableStateOf("") }
    val repeatPassword = remember(api) { mutableStateOf("") }
    // Idempotency keys per command signature, kept while an outcome is unknown
    val keys = remember(api) { mutableMapOf<String, String>() }

    // Fetches the status; on failure it sets an error and leaves the previously shown status in
    // place.
    fun load() {
        // Refusing while anything runs keeps a refresh from overlapping a command that is about to
        // rewrite twoFactor.
        if (busy.value || loading.value) return
        loading.value = true
        error.value = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getAccountTwoFactor() }
                // The 401 callback does not stop the flow; a non-success response skips parsing,
                // so the error text is still set.
                if (response.status == 401) onSessionExpired()
                val parsed = if (response.isSuccess) parseAccountTwoFactor(response.body) else null
                if (parsed != null) twoFactor.value = parsed else error.value =
                    response.message ?: "Two-step verification status could not be loaded."
            } finally {
                // Runs on success, failure, exception or cancellation alike, so the refresh
                // controls are never left disabled.
                loading.value = false
            }
        }
    }

    // Starts TOTP setup only from a known, disabled status with no secret shown, re-checking the
    // server first.
    fun startSetup() {
        if (busy.value || loading.value) return
        val current = twoFactor.value
        // A null status means it was never loaded, so setup cannot start without a known state.
        if (current == null || current.enabled || setupSecret.value != null) return
        val signature = "setup"
        // True when an earlier setup attempt left its key stored, which tells retainTargetCommand
        // this call is a retry.
        val recovering = keys.containsKey(signature)
        // Example: the first call stores a new UUID; if that attempt ends with the key retained,
        // the next call finds it, sets recovering to true and sends the same key.
        val key = keys[signature] ?: UUID.randomUUID().toString().also {
            keys[signature] = it
        }
        busy.value = true
        error.value = null
        notice.value = null
        scope.launch {
            try {
                // Re-reads the status so a stale "disabled" view cannot start setup on an account
                // that is already enabled.
                val fresh = withContext(Dispatchers.IO) { startSetupFresh(api) }
                if (fresh.status == 401) onSessionExpired()
                val freshStatus = if (fresh.isSuccess) parseAccountTwoFactor(fresh.body) else null
                if (freshStatus == null) {
                    error.value = fresh.message ?: "Refresh security before starting setup."
                    // Returning from the launch block still runs finally, so busy is cleared; the
                    // stored key is kept for a later retry.
                    return@launch
                }
                twoFactor.value = freshStatus
                if (freshStatus.enabled) {
                    error.value = "Two-step verification is already enabled. Refresh security to review it."
                    return@launch
                }
                val response = withContext(Dispatchers.IO) { startSetupResponse(api, key) }
                if (response.status == 401) onSessionExpired()
                val parsedSecret = if (response.isSuccess) parseTwoFactorSecret(response.body) else null
                val retain = retainTargetCommand(
                    response.status,
                    response.errorCode,
                    parsedSecret != null,
                    recovering,
                )
                // A dropped key means the next setup attempt gets a fresh UUID and counts as a new
                // command.
                if (!retain) keys.remove(signature)
                if (parsedSecret != null) {
                    setupSecret.value = parsedSecret
                    // Marking pending locally switches the card to the confirmation branch
                    // without another status fetch.
                    twoFactor.value = AccountTwoFactor(enabled = false, pending = true)
                    confirmationCode.value = ""
                } else {
                    error.value = response.message
                        ?: "Setup could not be confirmed. Retry unchanged to retrieve the same setup."
                }
            } finally {
                busy.value = false
            }
        }
    }

    // Sends the six-digit code to finish setup and, on success, shows the recovery codes returned.
    fun confirmSetup() {
        if (busy.value || loading.value || setupSecret.value == null) return
        // matches needs the whole string to fit, so "12345" and "1234567" are both rejected and
        // nothing is sent.
        if (!Regex("[0-9]{6}").matches(confirmationCode.value)) return
        // A retained pending code wins over the field, so a retry resends exactly the payload
        // whose outcome is unknown.
        val payload = twoFactorCodePayload(pendingConfirmationCode.value ?: confirmationCode.value)
        // The signature embeds the payload's string form, so each distinct code gets its own key
        // while a resent code reuses its key.
        val signature = "confirm:$payload"
        val recovering = pendingConfirmationCode.value != null
        val key = keys[signature]
            ?: UUID.randomUUID().toString().also { keys[signature] = it }
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    confirmSetupResponse(api, payload, key)
                }
                if (response.status == 401) onSessionExpired()
                val parsedCodes = if (response.isSuccess) parseTwoFactorRecoveryCodes(response.body) else null
                val retain = retainTargetCommand(
                    response.status,
                    response.errorCode,
                    parsedCodes != null,
                    recovering,
                )
                // Storing the code from the payload lets the next call rebuild an identical
                // payload and therefore the same signature and key.
                pendingConfirmationCode.value = if (retain) payload.getString("code") else null
                if (!retain) keys.remove(signature)
                if (parsedCodes != null) {
                    recoveryCodes.value = parsedCodes
                    setupSecret.value = null
                    confirmationCode.value = ""
                    twoFactor.value = AccountTwoFactor(enabled = true, pending = false)
                    // Clearing all keys after success also discards a retained setup key, so a
                    // later setup starts as a new command.
                    keys.clear()
                    notice.value = "Two-step verification enabled."
                } else {
                    error.value = response.message
                        ?: "Verification could not be confirmed. Retry the same code to check the same request."
                }
            } finally {
                busy.value = false
            }
        }
    }

    // Disables two-step verification with an authenticator or recovery code, reusing the same key
    // and code while the outcome is unclear.
    fun disable() {
        if (busy.value || loading.value) return
        // If building the payload throws, its message is shown and nothing is sent; busy is still
        // false at this point.
        val payload = runCatching {
            twoFactorCodePayload(pendingDisableCode.value ?: disableCode.value)
        }.getOrElse {
            error.value = it.message
            return
        }
        val signature = "disable:$payload"
        // recovering reflects only a retained pending code, not merely an existing key in the map.
        val recovering = pendingDisableCode.value != null
        val key = keys[signature]
            ?: UUID.randomUUID().toString().also { keys[signature] = it }
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    disableResponse(api, payload, key)
                }
                if (response.status == 401) onSessionExpired()
                val verifiedDisabled =
                    response.takeIf { it.isSuccess }?.body?.optJSONObject("data")?.opt("enabled") == false
                val retain = retainTargetCommand(
                    response.status,
                    response.errorCode,
                    verifiedDisabled,
                    recovering,
                )
                // While set, this locks the dialog's text field and switches its button to the
                // retry label.
                pendingDisableCode.value = if (retain) payload.getString("code") else null
                if (!retain) keys.remove(signature)
                if (verifiedDisabled) {
                    twoFactor.value = AccountTwoFactor(enabled = false, pending = false)
                    setupSecret.value = null
                    recoveryCodes.value = null
                    disableCode.value = ""
                    // The dialog closes only on a verified disable; on any other result it stays
                    // open and shows the error inside it.
                    disableDialog.value = false
                    notice.value = "Two-step verification disabled."
                } else {
                    error.value = response.message
                        ?: "The verification change could not be confirmed. Retry unchanged to check the same request."
                }
            } finally {
                busy.value = false
            }
        }
    }

    // Changes the password with no idempotency key, so a failed attempt is never marked as
    // pending.
    fun changePassword() {
        if (busy.value || loading.value) return
        // The payload function receives the repeat field as well, and any exception it throws
        // becomes the error text.
        val payload = runCatching {
            accountPasswordPayload(currentPassword.value, newPassword.value, repeatPassword.value)
        }.getOrElse {
            error.value = it.message
            return
        }
        busy.value = true
        error.value = null
        notice.value = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { changePasswordResponse(api, payload) }
                if (response.status == 401) onSessionExpired()
                // Success needs a success response whose data.changed is Boolean true; anything
                // else takes the error branch.
                val changed = response.takeIf { it.isSuccess }?.body?.optJSONObject("data")?.opt("changed") == true
                if (changed) {
                    // Example: revokedSessions of 2 gives "2 other sessions revoked."; a missing
                    // value gives 0, and -3 is raised to 0.
                    val revoked = response.body?.optJSONObject("data")?.optInt("revokedSessions", 0)?.coerceAtLeast(0) ?: 0
                    currentPassword.value = ""
                    newPassword.value = ""
                    repeatPassword.value = ""
                    notice.value = "Password changed. $revoked other sessions revoked."
                } else {
                    error.value = response.message
                        ?: "The password-change outcome could not be confirmed. Verify your password before retrying."
                }
            } finally {
                busy.value = false
            }
        }
    }

    // Loads the status on first composition and again whenever a different api is supplied.
    LaunchedEffect(api) { load() }
    // Combined flag that disables every control and shows the progress bar while any request runs.
    val accountBusy = loading.value || busy.value

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Security", style = MaterialTheme.typography.headlineSmall)
        Row {
            TextButton(onClick = ::load, enabled = !accountBusy) {
                Icon(Icons.Outlined.Refresh, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Refresh")
            }
            TextButton(onClick = onOpenSessions, enabled = !accountBusy) {
                Icon(Icons.Outlined.Devices, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Sessions")
            }
        }
        if (accountBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { FsBanner(it, true) }
        notice.value?.let { Text(it) }

        FsCard {
            Text("Two-step verification", style = MaterialTheme.typography.titleMedium)
            // Branches are checked in order, so a pending setup shows the confirmation form even
            // if enabled is also set.
            when {
                twoFactor.value?.pending == true -> {
                    Text(
                        "Setup is waiting for confirmation. Retrieve the same setup again after an unknown result so the same pending command can be checked.",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The secret and its copy button appear only while setupSecret holds a value,
                    // not merely when the server reports a pending setup.
                    setupSecret.value?.let { secret ->
                        SelectionContainer {
                            Text(secret, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                        }
                        OutlinedButton(onClick = {
                            clipboard.setText(AnnotatedString(secret))
                            notice.value = "Setup secret copied."
                        }) {
                            Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Copy secret")
                        }
                    }
                    OutlinedTextField(
                        value = confirmationCode.value,
                        onValueChange = { confirmationCode.value = it },
                        enabled = !accountBusy,
                        label = { Text("Six-digit code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Enabled by the same six-digit regex that confirmSetup checks, so the button
                    // and the guard agree.
                    FsButton(
                        text = "Verify and enable",
                        onClick = ::confirmSetup,
                        enabled = !accountBusy && setupSecret.value != null &&
                            Regex("[0-9]{6}").matches(confirmationCode.value),
                        loading = accountBusy
                    )
                    if (setupSecret.value == null) {
                        FsButton("Start TOTP setup", ::startSetup, enabled = !accountBusy)
                    }
                }
                // Shows a loading message only before any status exists; a refresh with a status
                // already shown keeps the branches below.
                twoFactor.value == null && loading.value -> {
                    Text("Loading two-step verification status.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Status missing and no fetch running means the last load failed.
                twoFactor.value == null -> {
                    Text("Two-step verification status is unavailable.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    FsButton("Retry status", ::load, enabled = !accountBusy)
                }
                twoFactor.value?.enabled == true -> {
                    Text("Two-step verification is enabled.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    OutlinedButton(
                        onClick = { disableDialog.value = true },
                        enabled = !accountBusy,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    ) {
                        Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Disable two-step verification")
                    }
                }
                else -> {
                    Text(
                        "Use one authenticator code or one unused recovery code. This is the only mobile-authenticated recovery-code display.",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    FsButton("Start TOTP setup", ::startSetup, enabled = !accountBusy)
                }
            }
            // An empty list is treated like null, so the section is hidden rather than shown with
            // no codes.
            recoveryCodes.value?.takeIf(List<String>::isNotEmpty)?.let { codes ->
                HorizontalDivider()
                Text("Recovery codes", style = MaterialTheme.typography.titleSmall)
                FsBanner("Store these unused codes offline now. They cannot be retrieved later by the secure API.", false)
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        codes.forEach { Text(it, fontFamily = FontFamily.Monospace, fontSize = 13.sp) }
                    }
                }
                Row {
                    OutlinedButton(onClick = {
                        clipboard.setText(AnnotatedString(codes.joinToString(separator = "\n")))
                        notice.value = "Recovery codes copied."
                    }) {
                        Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Copy all")
                    }
                    TextButton({
                        // Rebuilds the exact text that "Copy all" placed on the clipboard, one
                        // code per line.
                        val expected = codes.joinToString("\n")
                        val shown = AnnotatedString(expected)
                        // The clipboard is blanked only if it still holds exactly these codes, so
                        // other copied text is left alone.
                        if (clipboard.getText() == shown) clipboard.setText(AnnotatedString(""))
                        // Once cleared the codes cannot be shown again on this screen, since
                        // nothing re-fetches them.
                        recoveryCodes.value = null
                    }) { Text("Clear from this screen") }
                }
            }
        }

        FsCard {
            Text("Change password", style = MaterialTheme.typography.titleMedium)
            Text(
                "Use the existing website flow. A successful change revokes your other sessions.",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            OutlinedTextField(
                value = currentPassword.value,
                onValueChange = { currentPassword.value = it },
                enabled = !accountBusy,
                label = { Text("Current password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = newPassword.value,
                onValueChange = { newPassword.value = it },
                enabled = !accountBusy,
                label = { Text("New password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = repeatPassword.value,
                onValueChange = { repeatPassword.value = it },
                enabled = !accountBusy,
                label = { Text("Repeat new password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // The button requires all three fields non-empty; any further checks happen when the
            // payload is built.
            FsButton(
                "Change password",
                ::changePassword,
                enabled = !accountBusy && currentPassword.value.isNotEmpty() && newPassword.value.isNotEmpty() &&
                    repeatPassword.value.isNotEmpty(),
                loading = accountBusy
            )
        }
    }

    // The dialog stays in composition while disableDialog is true, including during and after a
    // failed request.
    if (disableDialog.value) {
        AlertDialog(
            onDismissRequest = {
                if (!busy.value) {
                    // Dismissing is ignored while a request runs, so the dialog cannot vanish
                    // before its outcome arrives.
                    disableDialog.value = false
                    // A pending code is kept so reopening the dialog can retry the same command.
                    if (pendingDisableCode.value == null) {
                        disableCode.value = ""
                    }
                }
            },
            title = { Text("Disable two-step verification?") },
            text = {
                Column {
                    // The wording tells the user whether the next press sends a new code or
                    // retries the unconfirmed one.
                    Text(
                        if (pendingDisableCode.value != null) {
                            "The change is unconfirmed. Retry the same request to check its outcome."
                        } else {
                            "Enter a current authenticator code or a one-time recovery code."
                        }
                    )
                    error.value?.let { FsBanner(it, true) }
                    // Input is cut to 64 characters, so a 70-character paste keeps the first 64,
                    // and the field is locked while a code is pending.
                    OutlinedTextField(
                        value = disableCode.value,
                        onValueChange = { disableCode.value = it.take(64) },
                        enabled = !accountBusy && pendingDisableCode.value == null,
                        label = { Text("Authenticator code") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = {
                FsButton(
                    if (pendingDisableCode.value != null) "Retry same disable command" else "Disable",
                    ::disable,
                    enabled = !accountBusy && (pendingDisableCode.value != null || disableCode.value.isNotBlank()),
                    loading = accountBusy
                )
            },
            dismissButton = {
                TextButton({
                    // Unlike outside dismissal, this button is disabled while busy, and it also
                    // keeps any pending code.
                    disableDialog.value = false
                    if (pendingDisableCode.value == null) {
                        disableCode.value = ""
                    }
                }, enabled = !busy.value) { Text(if (pendingDisableCode.value != null) "Later" else "Cancel") }
            }
        )
    }
}
