/*
 * Renders the Confirm action of a guest dialer confirmation prompt. On click it hands the shared
 * screen state and the chosen command to writeGuestDialer.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerCommand
import ch.forwardslash.android.data.GuestDialerReceipt

import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns every MutableState and this composable only passes them through. Only `enabled`
 * decides whether the button can be pressed; `parentEnabled` is forwarded and never read here.
 */
@Composable
internal fun GuestDialerSubmitButton(
    pendingJson: MutableState<String?>,
    workspaceId: String,
    canManage: Boolean,
    parentEnabled: Boolean,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    access: MutableState<GuestDialerAccess?>,
    confirmation: MutableState<GuestDialerCommand?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    receipt: MutableState<GuestDialerReceipt?>,
    onBusyChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    creating: MutableState<Boolean>,
    listId: MutableState<String>,
    command: GuestDialerCommand,
    enabled: Boolean,
) {
    // Arguments are positional and follow writeGuestDialer's order, not this function's parameter
    // order: onBusyChanged and scope come before pendingJson, and onSessionExpired comes before
    // api. Any reordering must keep them aligned.
    TextButton(
        onClick = {
            writeGuestDialer(
                workspaceId,
                canManage,
                parentEnabled,
                onBusyChanged,
                scope,
                pendingJson,
                loading,
                busy,
                fresh,
                access,
                confirmation,
                error,
                notice,
                receipt,
                onSessionExpired,
                api,
                creating,
                listId,
                command,
            )
        },
        enabled = enabled,
    ) { Text("Confirm") }
}
