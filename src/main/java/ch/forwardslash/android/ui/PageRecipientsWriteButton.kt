/*
 * Provides a Confirm button that starts the same pageRecipientsWrite call as the editor's Save
 * action, for a given command. It keeps no state of its own and passes every holder straight
 * through, so whatever the write changes lands in the caller's state.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageRecipients
import ch.forwardslash.android.data.PageRecipientCommand

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PageRecipientsWriteButton(
    pendingJson: MutableState<String?>,
    parentEnabled: Boolean,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    page: MutableState<NativePageRecipients?>,
    fresh: MutableState<Boolean>,
    confirmation: MutableState<PageRecipientCommand?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    onBusyChanged: (Boolean) -> Unit,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    editing: MutableState<String?>,
    selectedJson: MutableState<String>,
    pageId: String,
    command: PageRecipientCommand,
    enabled: Boolean,
) {
    // Unlike Save, this button's enablement is decided entirely by the caller through enabled.
    // parentEnabled is still forwarded to the write itself.
    TextButton(
        enabled = enabled,
        onClick = {
            pageRecipientsWrite(
                parentEnabled, onBusyChanged, api, presentation, scope, pendingJson, loading, busy, page,
                fresh, confirmation, error, notice, onSessionExpired, editing, selectedJson, pageId, command,
            )
        },
    ) { Text("Confirm") }
}
