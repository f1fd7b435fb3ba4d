/*
 * Shows one action button for form-creation reconciliation, chosen from the command and its status
 * string. A captured command gets Retry and an unknown one gets Reconcile, and both resend that
 * same command through send with expectUnknown set to match. Anything else, including a null
 * command, gets Reload, which only bumps reloadNonce. All three buttons are disabled while saving
 * is true, so a second send or reload cannot start in the middle of a save.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeFormCreationCommand
import ch.forwardslash.android.data.NativeFormCreationRead
import ch.forwardslash.android.data.NativeFormCreationWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NativeFormCreationReconciliationActions(
    commandId: NativeFormCreationCommand?,
    commandStatus: String?,
    mounted: MutableState<Boolean>,
    interlock: NativePageWriteInterlock,
    presentation: NativePageWriteRender,
    saving: MutableState<Boolean>,
    workspace: NativeFormCreationWorkspace,
    session: NativePagePresentation,
    read: MutableState<NativeFormCreationRead>,
    statusText: MutableState<String>,
    scope: CoroutineScope,
    readPermitted: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    reloadNonce: MutableState<Long>
) {
    when {
        // Status strings are matched exactly, so a different spelling or case falls through to
        // Reload. So does a non-null command whose status is null.
        commandId != null && commandStatus == "captured" -> {
            TextButton(
                onClick = {
                    send(
                        command = commandId,
                        workspace = workspace,
                        presentation = session,
                        interlock = interlock,
                        scope = scope,
                        render = presentation,
                        mounted = mounted,
                        saving = saving,
                        read = read,
                        statusText = statusText,
                        onSessionExpired = onSessionExpired,
                        readPermitted = readPermitted,
                        reloadNonce = reloadNonce,
                        expectUnknown = false
                    )
                },
                enabled = !saving.value,
                content = { Text("Retry") })
        }
        // Makes the same call as Retry, except that it passes expectUnknown = true.
        commandId != null && commandStatus == "unknown" -> {
            TextButton(
                onClick = {
                    send(
                        command = commandId,
                        workspace = workspace,
                        presentation = session,
                        interlock = interlock,
                        scope = scope,
                        render = presentation,
                        mounted = mounted,
                        saving = saving,
                        read = read,
                        statusText = statusText,
                        onSessionExpired = onSessionExpired,
                        readPermitted = readPermitted,
                        reloadNonce = reloadNonce,
                        expectUnknown = true
                    )
                },
                enabled = !saving.value,
                content = { Text("Reconcile") }
            )
        }
        else -> TextButton(
            onClick = {
                if (rendered(interlock, presentation, mounted) && !saving.value) {
                    // The enabled flag reflects saving only as of the last composition, so the
                    // click checks saving and rendered again. Only when both allow it does the
                    // nonce move on, for example from 4 to 5.
                    reloadNonce.value = reloadNonce.value + 1L
                }
            },
            enabled = !saving.value,
            content = { Text("Reload") }
        )
    }
}
