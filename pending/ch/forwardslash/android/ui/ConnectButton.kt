/*
 * Renders a Connect text button whose click runs the password-mailbox connect flow with the
 * captured settings, payload and state holders. The click lambda is remembered across
 * recompositions and rebuilt only when one of its keys changes. The button's own enabled state
 * comes from editable and is separate from the enabled flag handed to the flow.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.PersonalMailboxSettings

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ConnectButton(
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val unknownAddress: MutableState<String>,
    private val settings: PersonalMailboxSettings,
    private val confirmation: MutableState<JSONObject?>,
    private val error: MutableState<String>,
    private val baselineIds: MutableState<Set<String>>,
    private val onBusyChanged: (Boolean) -> Unit,
    private val notice: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val password: MutableState<String>,
    private val smtpPassword: MutableState<String>,
    private val onConnected: () -> Unit,
    private val payload: JSONObject,
    private val editable: Boolean,
) {
    @Composable
    fun Content() {
        // These keys mirror the values the lambda captures, and any captured value missing from
        // them would stay stale after recomposition. editable is left out because only TextButton
        // reads it.
        val onClick = remember(
            enabled,
            busy,
            unknownAddress,
            settings,
            confirmation,
            error,
            baselineIds,
            onBusyChanged,
            notice,
            scope,
            api,
            onSessionExpired,
            password,
            smtpPassword,
            onConnected,
            payload,
        ) {
            {
                // enabled goes to the flow while editable gates the button, so a click can reach
                // this call with enabled set to false.
                PasswordMailboxConnectPanelConnect(
                    enabled,
                    settings,
                    onBusyChanged,
                    scope,
                    busy,
                    unknownAddress,
                    confirmation,
                    error,
                    baselineIds,
                    notice,
                    onSessionExpired,
                    onConnected,
                    api,
                    password,
                    smtpPassword,
                    payload,
                )
            }
        }

        TextButton(
            onClick = onClick,
            enabled = editable,
            content = { Text("Connect") },
        )
    }
}
