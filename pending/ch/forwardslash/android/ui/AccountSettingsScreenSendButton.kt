/*
 * Shows the signed-in user's account settings, lets them edit profile and address fields in a
 * draft, and saves the draft back through the API. An email change takes a separate path that
 * needs the current password. All screen state lives in remembered vars. load and save launch on
 * the remembered scope, make the blocking API call on Dispatchers.IO, and pass each successful
 * payload to applyAccount, which rebuilds the draft and its baseline. Failures that isAuthFailure
 * accepts go to onSessionExpired and all others become an error message. The busy and loading
 * flags keep saves from overlapping and from starting before a load ends.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ch.forwardslash.android.data.AccountSettingsDraft
import ch.forwardslash.android.data.CrmAccountSettings
import ch.forwardslash.android.data.CrmAccountUser
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun AccountSettingsScreen(
    api: ForwardslashApi,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onSessionExpired: () -> Unit,
    onAccountChanged: (CrmAccountUser) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Null until a load succeeds; the when below uses it to choose between the full-page error
    // with retry and the form with an inline error.
    var account by remember { mutableStateOf<CrmAccountSettings?>(null) }
    var draft by remember { mutableStateOf(AccountSettingsDraft()) }
    var busy by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var emailUnknown by remember { mutableStateOf(false) }
    // Snapshot from the last applyAccount; accountEmailChanged compares the draft against it to
    // decide whether the mailbox section shows, and Change mailbox restores its email.
    var draftBaseline by remember { mutableStateOf(AccountSettingsDraft()) }
    var currentPassword by remember { mutableStateOf("") }
    var confirmEmail by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Both load and save end here, so after either one the form always reflects the server's
    // payload rather than what was typed; error and notice are left untouched so a save notice
    // survives.
    fun applyAccount(payload: String) {
        account = accountSettingsFromResponse(payload)
        // A missing profile falls back to an empty JSONObject so a draft is still built.
        val profile = accountSettingsProfile(account) ?: JSONObject()
        draft = accountSettingsDraftFromProfile(profile)
        val currentEmail = account?.email?.takeIf(String::isNotBlank)
        emailUnknown = currentEmail == null
        draftBaseline = draft.copy(email = currentEmail ?: draft.email)
        // Clearing these means a typed password never carries into a save made after a reload or a
        // successful save.
        currentPassword = ""
        confirmEmail = false
    }

    fun load() {
        scope.launch {
            loading = true
            error = null
            notice = null
            runCatching {
                // The API call blocks, so it runs off the main thread.
                val response = withContext(Dispatchers.IO) { api.currentUser() }
                // Anything thrown by the call or by payloadOrThrow lands in onFailure below.
                response.payloadOrThrow(ApiAction.AccountLoad)
            }.onSuccess { payload ->
                loading = false
                applyAccount(payload)
            }.onFailure { throwable ->
                loading = false
                // An auth failure leaves the screen through onSessionExpired instead of showing an
                // error.
                if (isAuthFailure(throwable)) {
                    onSessionExpired()
                } else {
                    error = "Could not load your account settings."
                }
            }
        }
    }

    fun save(sendConfirmation: Boolean) {
        // Blocks a second save while one runs, and any save while a load is still replacing
        // account and draft.
        if (busy || loading) return
        busy = true
        error = null
        notice = null

        // The request is built on the main thread before any coroutine starts, so a failure here
        // resets busy and returns without calling the API.
        val request = try {
            accountSettingsSaveRequest(
                currentAccount = account,
                currentDraft = draft,
                baseline = draftBaseline,
                sendConfirmation = sendConfirmation,
                currentPassword = currentPassword,
                confirmEmail = confirmEmail
            )
        } catch (throwable: Throwable) {
            // Only a CrmInputValidationException shows its own message; any other exception gets
            // the generic text.
            val validation = throwable as? CrmInputValidationException
            error = validation?.message ?: "Could not prepare account settings."
            busy = false
            return
        }

        scope.launch {
            runCatching {
                val response = withContext(Dispatchers.IO) { api.updateAccountProfile(request.payload) }
                response.payloadOrThrow(ApiAction.AccountSave)
            }.onSuccess { payload ->
                busy = false
                account = accountSettingsFromResponse(payload)
                account?.user?.let(onAccountChanged)
                // The notice is computed from the fresh account before applyAccount runs, and
                // applyAccount does not clear it, so it stays visible over the reset form.
                notice = accountSettingsSuccessNotice(account, sendConfirmation, request.emailChanged)
                applyAccount(payload)
            }.onFailure { throwable ->
                busy = false
                if (isAuthFailure(throwable)) onSessionExpired() else error = "Could not save your account settings."
            }
        }
    }

    // The key Unit never changes, so this loads once on entry, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    AppPage(onBack = onBack) {
        // Order matters: loading wins over everything, a load error with no account gets the retry
        // card, and any other error is shown above the form.
        when {
            loading -> {
                item { LoadingCard("Loading your account…") }
            }
            error != null && account == null -> {
                item {
                    ErrorStateCard(error.orEmpty(), onRetry = ::load)
                }
            }
            else -> {
                // Copied to a val because the delegated var cannot be smart-cast to non-null at
                // the check below.
                val currentAccount = account

                if (error != null) {
                    item { ErrorCard(error.orEmpty()) }
                }

                if (notice != null) {
                    item {
                        InfoCard(
                            title = "Saved",
                            body = notice.orEmpty()
                        )
                    }
                }

                item {
                    SectionCard {
                        if (emailUnknown) {
                            AppMetaText(
                                "Your profile did not include an email address, so the mailbox cannot be changed from this view.",
                                color = CrmColors.Faint
                            )
                        } else {
                            AppField(
                                draft.email,
                                { value -> draft = draft.copy(email = value) },
                                "Email",
                                Modifier.testTag("account-settings-email"),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                            )
                            AppMetaText(
                                text = "Changing the mailbox sends a confirmation link to the new address and keeps the current mailbox active until you confirm it.",
                                color = CrmColors.Faint
                            )
                        }
                    }
                }

                item {
                    SectionCard {
                        SectionEyebrow("Identity")
                        AppField(draft.salutation, { value -> draft = draft.copy(salutation = value) }, "Salutation")
                    }
                }

                item {
                    SectionCard {
                        SectionEyebrow("Saved address")
                        AppField(draft.salutationName, { value -> draft = draft.copy(salutationName = value) }, "Addressed as")
                        AppField(draft.salutationForml, { value -> draft = draft.copy(salutationForml = value) }, "Formal address")
                        AppField(draft.salutationInfml, { value -> draft = draft.copy(salutationInfml = value) }, "Informal address")
                        AppField(draft.addressLine1, { value -> draft = draft.copy(addressLine1 = value) }, "Address line 1")
                        AppField(draft.addressLine2, { value -> draft = draft.copy(addressLine2 = value) }, "Address line 2")
                        AppField(draft.postalCode, { value -> draft = draft.copy(postalCode = value) }, "Postal code")
                        AppField(draft.city, { value -> draft = draft.copy(city = value) }, "City")
                        AppField(draft.country, { value -> draft = draft.copy(country = value) }, "Country")
                    }
                }

                // The password and send controls appear only while the draft email differs from
                // the baseline and the current email is known.
                if (accountEmailChanged(draft, draftBaseline) && !emailUnknown) {
                    item {
                        SectionCard {
                            WarningCard("Sending the confirmation link changes the mailbox used for future work on this account.")
                            AppField(
                                currentPassword,
                                { value -> currentPassword = value },
                                "Current password",
                                Modifier.testTag("account-settings-confirm-email"),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Password,
                                    imeAction = ImeAction.Done
                                ),
                                visualTransformation = PasswordVisualTransformation()
                            )
                            AppActionRow {
                                // Puts the baseline email back into the draft, which makes
                                // accountEmailChanged false and hides this whole section.
                                SubtleButton(
                                    text = "Change mailbox",
                                    onClick = {
                                        currentPassword = ""
                                        confirmEmail = false
                                        notice = null
                                        error = null
                                        draft = draft.copy(email = draftBaseline.email)
                                    },
                                    enabled = !busy
                                )
                                // Sending needs a non-empty password as well as an idle screen.
                                TextButton(
                                    onClick = { save(sendConfirmation = true) },
                                    enabled = !busy && !emailUnknown && currentPassword.isNotEmpty()
                                ) {
                                    Text(if (busy) "Sending…" else "Send confirmation link")
                                }
                            }
                            AppMetaText(
                                "The mailbox only changes after you click the emailed confirmation link.",
                                color = CrmColors.Faint
                            )
                        }
                    }
                }

                if (currentAccount != null) {
                    item { SectionCard(accountSettingsSessionSection(currentAccount)) }
                    item { SectionCard(accountSettingsBroadcastSection(currentAccount)) }
                    item { SectionCard(accountSettingsRecentActivitySection(currentAccount)) }
                }

                item {
                    AppActionRow {
                        // Reload runs load, which shows the loading card and then discards any
                        // unsaved draft edits through applyAccount.
                        SubtleButton("Reload", onClick = ::load, enabled = !busy)
                        PrimaryButton(
                            text = if (busy) "Saving…" else "Save changes",
                            onClick = { save(sendConfirmation = false) },
                            enabled = !busy
                        )
                    }
                }

                item {
                    DangerButton("Log out", onLogout)
                    AppLegalLinks()
                }
            }
        }
    }
}
