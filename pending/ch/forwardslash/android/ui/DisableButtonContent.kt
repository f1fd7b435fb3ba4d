/*
 * Draws the confirm button that turns two-factor sign-in off. A tap calls disable, passing every
 * state the caller owns, and disable may rewrite twoFactor, setupSecret, recoveryCodes, the dialog
 * flag, notice and error. The button is active only when the enabled flag is set and disableCode
 * holds a non-blank entry.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.AccountTwoFactor
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

internal class DisableButtonContent(
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pendingDisableCode: MutableState<String?>,
    private val disableCode: MutableState<String>,
    private val error: MutableState<String?>,
    private val keys: Map<String, String>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val twoFactor: MutableState<AccountTwoFactor>,
    private val setupSecret: MutableState<String?>,
    private val recoveryCodes: MutableState<List<String>>,
    private val disableDialog: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Fourteen keys cover everything the click captures. The enabled flag is left out because
        // only the button reads it, not the lambda.
        val value: () -> Unit = remember(busy, loading, pendingDisableCode, disableCode, error, keys, scope, api, onSessionExpired, twoFactor, setupSecret, recoveryCodes, disableDialog, notice) {
            {
                disable(keys, scope, busy, loading, pendingDisableCode, disableCode, error, onSessionExpired, api, twoFactor, setupSecret, recoveryCodes, disableDialog, notice)
            }
        }
        // A code of only spaces counts as blank, so "   " keeps the button disabled.
        TextButton(onClick = value, enabled = enabled && !disableCode.value.isBlank()) {
            // The error color marks the action as destructive, and the label switches to
            // "Updating…" whenever busy is true.
            Text(text = if (busy.value) "Updating…" else "Turn off", color = MaterialTheme.colorScheme.error)
        }
    }
}
