/*
 * Draws the two-step verification part of a settings column from Compose state passed in by the
 * caller. Each part is driven by one state holder: twoFactor drives the status line and the choice
 * between a turn-off button and a setup button, setupSecret drives the key, code field and confirm
 * button, and recoveryCodes drives the code list. Because composition reads these values, the
 * section redraws whenever startSetupAction, confirmVerificationAction or the buttons here write
 * new values. Turning off only sets disableDialog and error, and the copy buttons put plain text
 * on the clipboard.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import ch.forwardslash.android.data.AccountTwoFactor
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value except enabled is a shared state holder, so writes made here are seen by
 * whoever owns them. The enabled value is a plain Boolean fixed for the life of this instance.
 */
internal class SecuritySettingsColumnContent(
    private val twoFactor: MutableState<AccountTwoFactor?>,
    private val pendingDisableCode: MutableState<String?>,
    private val disableCode: MutableState<String>,
    private val disableDialog: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val setupSecret: MutableState<String?>,
    private val keys: Map<String, String>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val confirmationCode: MutableState<String>,
    private val clipboard: ClipboardManager,
    private val pendingConfirmationCode: MutableState<String?>,
    private val recoveryCodes: MutableState<List<String>?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        run {
            Text(
                "Two-step verification",
                style = MaterialTheme.typography.titleMedium
            )
            // While twoFactor is null, no status line and neither button is drawn. The setup and
            // recovery parts still appear if their own states are set.
            val factor = twoFactor.value
            factor?.let {
                Text(
                    when {
                        it.enabled -> "Enabled"
                        it.pending -> "Setup not confirmed"
                        else -> "Disabled"
                    }
                )

                val pendingCode = pendingDisableCode.value
                when {
                    // The turn-off button also shows when the factor is not enabled but a disable
                    // code is still pending, so the request can be retried. For example,
                    // enabled=false with pendingCode="123456" shows "Retry turning off".
                    it.enabled || pendingCode != null -> TextButton(
                        onClick = {
                            // Keep the code of a disable request that is still pending.
                            if (pendingDisableCode.value == null) {
                                // The typed code is cleared only for a fresh request, so a retry
                                // reopens the dialog with the earlier code.
                                disableCode.value = ""
                            }
                            disableDialog.value = true
                            error.value = null
                        },
                        enabled = enabled
                    ) {
                        Text(
                            if (pendingDisableCode.value != null) "Retry turning off" else "Turn off verification"
                        )
                    }
                    // The setup button is hidden while a setup secret is shown, because the setup
                    // part below takes over. When the factor is pending, the label offers a
                    // restart.
                    setupSecret.value == null -> FsButton(
                        if (it.pending) "Restart setup" else "Set up verification",
                        startSetupAction(
                            keys,
                            scope,
                            busy,
                            loading,
                            twoFactor,
                            setupSecret,
                            error,
                            notice,
                            onSessionExpired,
                            api,
                            confirmationCode
                        ),
                        enabled = enabled
                    )
                }
            }

            setupSecret.value?.let { secret ->
                Text("Add this setup key to your authenticator app, then enter its six-digit code.")
                Text(secret)
                TextButton(
                    onClick = { copyKeyToClipboard(clipboard, secret) },
                    enabled = enabled
                ) {
                    Text("Copy key")
                }
                // A non-null pendingConfirmationCode marks an earlier confirmation whose result
                // never arrived.
                if (pendingConfirmationCode.value != null) {
                    Text(
                        "The verification outcome is unknown. Retry the same request to retrieve its recovery codes."
                    )
                }
                val code = confirmationCode.value
                // The field is locked while a confirmation is pending, so a retry sends the same
                // code.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        confirmationCode.value = it.filter(Char::isDigit).take(6)
                    },
                    enabled = enabled && pendingConfirmationCode.value == null,
                    label = { Text("Authenticator code") },
                    singleLine = true
                )
                // The button is enabled only when exactly six digits are present, and it shows
                // busy as its loading state.
                FsButton(
                    text = if (pendingConfirmationCode.value != null) {
                        "Retry verification"
                    } else {
                        "Confirm verification"
                    },
                    onClick = confirmVerificationAction(
                        keys,
                        scope,
                        busy,
                        loading,
                        setupSecret,
                        confirmationCode,
                        pendingConfirmationCode,
                        error,
                        onSessionExpired,
                        api,
                        recoveryCodes,
                        twoFactor,
                        notice
                    ),
                    loading = busy.value,
                    enabled = enabled && confirmationCode.value.length == 6
                )
            }

            // The codes stay on screen until Done sets recoveryCodes back to null.
            recoveryCodes.value?.let { codes ->
                Text("Save these one-time recovery codes. Each code can be used once if your authenticator is unavailable.")
                codes.forEach { Text(it) }
                TextButton(
                    onClick = { copyRecoveryCodes(clipboard, codes) },
                    enabled = enabled
                ) {
                    Text("Copy recovery codes")
                }
                TextButton(
                    onClick = { recoveryCodes.value = null },
                    enabled = enabled
                ) {
                    Text("Done")
                }
            }
        }
    }

    private fun copyKeyToClipboard(
        manager: ClipboardManager,
        key: String
    ) {
        manager.setText(AnnotatedString(key))
    }

    private fun copyRecoveryCodes(
        manager: ClipboardManager,
        list: List<String>
    ) {
        // The codes are joined one per line, so ["ab12","cd34"] is copied as "ab12\ncd34".
        manager.setText(AnnotatedString(list.joinToString(separator = "\n")))
    }
}
