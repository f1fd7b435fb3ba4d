/*
 * The page list's way to a new page with a form: a button, and the resume entry while an original
 * Page/Form request is retained, both opening NativeFormCreationDialog. The dialog presents itself
 * on the write interlock, so its host hears onClosed (closed or created) to present again.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import ch.forwardslash.android.data.ForwardslashApi

@Composable
internal fun PageFormCreationEntry(
    api: ForwardslashApi,
    workspaceId: String,
    enabled: Boolean,
    onSessionExpired: () -> Unit,
    onClosed: () -> Unit,
) {
    val open = rememberSaveable { mutableStateOf(false) }
    Button(onClick = { open.value = true }, enabled = enabled) { Text("New page with form") }
    NativeFormCreationRetainedEntry(api, workspaceId) { open.value = true }
    if (open.value) {
        val close = {
            open.value = false
            onClosed()
        }
        NativeFormCreationDialog(api, workspaceId, onSessionExpired, onDismiss = close, onCreated = { close() })
    }
}
