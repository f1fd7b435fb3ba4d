/*
 * Shows an editable account profile and saves it back through the API. `load` fetches the settings
 * on the IO dispatcher and fills `account`, `draft` and `draftBaseline`. `save` turns the draft
 * into a payload, sends it, and keeps the result only if the returned user matches what was sent.
 * An email change first goes through a password dialog. If the outcome of an email change is
 * unclear, further saves stay blocked until a later load succeeds.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.AccountSettingsDraft
import ch.forwardslash.android.data.CrmAccountSettings
import ch.forwardslash.android.data.CrmAccountUser
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SETTINGS_COUNTRIES
import ch.forwardslash.android.data.SETTINGS_CURRENCIES
import ch.forwardslash.android.data.accountProfileConfirmed
import ch.forwardslash.android.data.accountProfilePayload
import ch.forwardslash.android.data.parseAccountSettings
import ch.forwardslash.android.data.parseAccountUser
import ch.forwardslash.android.data.toDraft
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `onSessionExpired` fires on any 401 reply to a load or save. `onAccountChanged` receives the
 * user after every successful load and after every confirmed save.
 */
@Composable
fun AccountSettingsScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onAccountChanged: (CrmAccountUser) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // All screen state is keyed on `api`, so passing a different `api` instance discards the
    // account, the edits and any pending dialog.
    var account by remember(api) { mutableStateOf<CrmAccountSettings?>(null) }
    // `draft` holds the user's edits and `draftBaseline` holds the draft as last loaded or saved.
    // The baseline is what email edits are compared against, and it is also handed to the payload
    // builder.
    var draft by remember(api) { mutableStateOf<AccountSettingsDraft?>(null) }
    var draftBaseline by remember(api) { mutableStateOf<AccountSettingsDraft?>(null) }
    var loading by remember(api) { mutableStateOf(false) }
    var busy by remember(api) { mutableStateOf(false) }
    var error by remember(api) { mutableStateOf<String?>(null) }
    var notice by remember(api) { mutableStateOf<String?>(null) }
    var confirmEmail by remember(api) { mutableStateOf(false) }
    var currentPassword by remember(api) { mutableStateOf("") }
    // Set when an email change may or may not have been applied. It disables saving, and only a
    // successful `load` clears it.
    var emailUnknown by remember(api) { mutableStateOf(false) }

    fun load(restore: Boolean = false) {
        // `load` and `save` share the `loading` and `busy` flags, so a refresh can never overlap a
        // save or another refresh.
        if (loading || busy) return
        loading = true
        error = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadProfileResponse(api) }
                // The session callback runs, but handling continues below, so the loaded-or-error
                // branch still executes for this response.
                if (response.status == 401) {
                    onSessionExpired()
                }
                val loaded = response.takeIf { it.isSuccess }?.let { parseAccountSettings(it.body) }
                if (loaded != null) {
                    account = loaded
                    // A plain refresh keeps unsaved edits and only updates `account`. For example,
                    // a typed name survives Refresh, while Restore saved (`restore = true`)
                    // replaces it with the server value.
                    if (draft == null || restore) {
                        draft = loaded.toDraft()
                        draftBaseline = loaded.toDraft()
                    }
                    // The freshly loaded user shows the real email and pending email, so the
                    // earlier uncertainty no longer applies.
                    emailUnknown = false
                    onAccountChanged(loaded.user)
                } else {
                    error = response.message ?: "Your account could not be loaded. Your entered values remain here."
                }
            } finally {
                // Runs even when the API call throws, so the screen never stays locked in the
                // loading state.
                loading = false
            }
        }
    }

    // The first load happens on first composition, and again whenever `api` changes.
    LaunchedEffect(api) { load() }
    fun save(force: Boolean = false) {
        val current = account ?: return
        val entered = draft ?: return
        // Silently ignored while a request runs or while an email outcome is unknown; the buttons
        // are disabled in those same states.
        if (busy || loading || emailUnknown) return
        // A changed sign-in email is only sent after the password dialog confirms it.
        if (
            entered.email != (draftBaseline?.email ?: current.user.email) &&
            entered.email.trim() != current.user.email &&
            entered.email.trim() != current.user.pendingEmail &&
            !force
        ) {
            // The dialog opens only for a real new address. For example, with a baseline of "a@x",
            // entering " a@x " differs literally but trims to the current email, so it saves
            // directly. Re-entering the pending email also skips the dialog. `force` is passed
            // only by the dialog's confirm button.
            currentPassword = ""
            confirmEmail = true
            error = null
            return
        }
        // The payload builder may throw. Its message becomes the error and nothing is sent; `busy`
        // is never set, so the form stays editable. Without a baseline, the current account's own
        // draft is used.
        val payload = runCatching {
            accountProfilePayload(entered, current, currentPassword, draftBaseline ?: current.toDraft())
        }.getOrElse {
            error = it.message
            return
        }
        busy = true
        error = null
        notice = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.updateAccountProfile(payload) }
                if (response.status == 401) {
                    onSessionExpired()
                }
                // The user is read from `data.user` in the reply body and must pass
                // `accountProfileConfirmed` against what was sent. A success status whose user
                // does not reflect the payload is therefore treated as a failure.
                val returnedUser = response
                    .takeIf { it.isSuccess }
                    ?.let { parseAccountUser(it.body?.optJSONObject("data")?.optJSONObject("user")) }
                    ?.takeIf { confirmedUser ->
                        accountProfileConfirmed(confirmedUser, current, payload)
                    }
                if (returnedUser != null) {
                    // Only the user is replaced, and memberships are kept from the previous
                    // account. Resetting the draft and baseline to the saved values means the same
                    // email no longer counts as a change. Clearing the password and closing the
                    // dialog ends the email flow.
                    val updated = current.copy(user = returnedUser)
                    account = updated
                    draft = updated.toDraft()
                    draftBaseline = updated.toDraft()
                    currentPassword = ""
                    confirmEmail = false
                    onAccountChanged(returnedUser)
                    // When the server reports a pending email, the notice says that the sign-in
                    // address has not changed yet.
                    notice = returnedUser.pendingEmail?.let {
                        "Profile saved. Confirm the link sent to $it. Your sign-in email remains ${returnedUser.email}."
                    } ?: "Profile saved."
                } else {
                    // If the payload carried an email, the result is treated as unknown for status
                    // 0, for 5xx, or for a success the server did not confirm. For example, 400
                    // leaves saving enabled, while 503 locks it until a refresh.
                    error = response.message
                        ?: "The profile change could not be confirmed. Refresh your account before retrying."
                    // Without a definite client error the email change may or may not have been applied.
                    emailUnknown = payload.has("email") &&
                        (response.status == 0 || response.status >= 500 || response.isSuccess)
                }
            } finally {
                // Cleared even if the call throws, which re-enables the form and the dialog
                // buttons.
                busy = false
            }
        }
    }

    // Every input and button below is disabled while a load or save is in flight.
    val editsLocked = loading || busy
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Account", style = MaterialTheme.typography.headlineSmall)
        Row {
            TextButton(onClick = { load() }, enabled = !editsLocked) {
                Text("Refresh")
            }
            if (draft != null) {
                // Restore needs a loaded draft to return to, so the button is hidden until one
                // exists.
                TextButton(onClick = { load(restore = true) }, enabled = !editsLocked) {
                    Text("Restore saved")
                }
            }
        }
        if (loading || busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error?.let { FsBanner(message = it, isError = true) }
        notice?.let { Text(it) }
        // Read from the server account rather than the draft, so it reflects what the server has
        // actually recorded.
        account?.user?.pendingEmail?.let { pending ->
            Text(
                "Awaiting confirmation: $pending. Your current sign-in email is ${account!!.user.email}.",
            )
        }
        // Shown so the user knows why Save is disabled.
        if (emailUnknown) {
            Text(
                "The email-change outcome is unknown. Refresh your account to check " +
                    "before sending another request.",
            )
        }

        // Each field's `onValueChange` copies from this snapshot of the draft taken during
        // composition.
        val current = draft
        if (current != null) {
            // Name input is cut to 200 characters as it is typed.
            OutlinedTextField(
                value = current.name,
                onValueChange = { draft = current.copy(name = it.take(200)) },
                label = { Text("Name") },
                enabled = !editsLocked,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Email input is cut to 320 characters and kept untrimmed here; trimming happens in
            // the email-change check in `save`.
            OutlinedTextField(
                value = current.email,
                onValueChange = { draft = current.copy(email = it.take(320)) },
                label = { Text("Sign-in email") },
                enabled = !editsLocked,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // An empty code comes first as "No country selected". The other codes follow, sorted
            // by their English display name built from a region-only `Locale`.
            val countryChoices = (listOf("" to "No country selected") + SETTINGS_COUNTRIES.map {
                it to Locale("", it).getDisplayCountry(Locale.ENGLISH)
            }.sortedBy { it.second })
            // A stored country code missing from the list is shown as "Stored: <code>" rather than
            // hidden.
            SettingsChoice(
                title = "Country",
                label = countryChoices.firstOrNull { it.first == current.country }?.second
                    ?: "Stored: ${current.country}",
                choices = countryChoices,
                enabled = !editsLocked,
                onPick = { draft = current.copy(country = it) },
            )
            // English is the only offered language. Any other stored locale is shown as stored
            // until the user picks English.
            SettingsChoice(
                title = "Language",
                label = if (current.locale == "en") "English" else "Stored: ${current.locale}",
                choices = listOf("en" to "English"),
                enabled = !editsLocked,
                onPick = { draft = current.copy(locale = it) },
            )
            // Currency codes serve as both value and label, so the label shows the raw code.
            SettingsChoice(
                title = "Currency",
                label = current.currency,
                choices = SETTINGS_CURRENCIES.map { it to it },
                enabled = !editsLocked,
                onPick = { draft = current.copy(currency = it) },
            )
            // Stays disabled while the email outcome is unknown, matching the guard inside `save`.
            FsButton(
                text = "Save account",
                onClick = { save() },
                loading = busy,
                enabled = !editsLocked && !emailUnknown,
            )
        }

        // The card appears only when memberships are present; an empty list still shows the card
        // with an explanatory line.
        account?.memberships?.let { memberships ->
            FsCard {
                Text("My workspaces", style = MaterialTheme.typography.titleMedium)
                if (memberships.isEmpty()) {
                    Text("Workspace memberships are unavailable.")
                }
                // Each workspace's role gets its first character uppercased, for example "owner"
                // becomes "Owner".
                memberships.forEach { workspace ->
                    Text("${workspace.name} · ${workspace.role.replaceFirstChar(Char::uppercase)}")
                }
                Text(
                    "Use the workspace picker in the app header to switch.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Opened only by `save` when it detects a new sign-in email.
    if (confirmEmail) {
        // Dismissing is ignored while a save runs, so the dialog stays up until the result
        // arrives. Every close path clears the typed password.
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    confirmEmail = false
                    currentPassword = ""
                }
            },
            title = { Text("Change sign-in email?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the trimmed address from the draft.
                    Text(
                        "Send a confirmation link to ${draft?.email?.trim()}? Your " +
                            "sign-in email changes after you confirm the link.",
                    )
                    // A failed forced save leaves `confirmEmail` set, so its error appears here
                    // inside the dialog.
                    error?.let { FsBanner(message = it, isError = true) }
                    OutlinedTextField(
                        value = currentPassword,
                        onValueChange = { currentPassword = it.take(500) },
                        label = { Text("Current password") },
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // Offers an in-dialog way to run the `load` that clears the unknown state. It
                    // closes the dialog first, so a confirmed outcome starts a fresh attempt.
                    if (emailUnknown) {
                        TextButton(
                            onClick = {
                                confirmEmail = false
                                currentPassword = ""
                                load()
                            },
                            enabled = !editsLocked,
                        ) {
                            Text("Refresh account")
                        }
                    }
                }
            },
            confirmButton = {
                FsButton(
                    text = "Send confirmation",
                    onClick = { save(force = true) },
                    loading = busy,
                    enabled = !editsLocked && !emailUnknown && currentPassword.isNotBlank(),
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmEmail = false
                        currentPassword = ""
                    },
                    enabled = !busy,
                ) {
                    Text("Cancel")
                }
            },
        )
    }
}
