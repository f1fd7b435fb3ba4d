/*
 * Renders a titled section with an add button for one channel kind inside a lazy list item.
 * Pressing the button calls nativeContactChannelsScreenOpen in "add" mode with the shared
 * editorRevision and editorKey holders. Only the exact kind "emails" gets email wording; any other
 * kind string shows phone wording.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AddChannelItem(
    kind: String,
    state: NativeContactChannelState,
    contactId: String,
    editorRevision: MutableState<Long>,
    editorKey: MutableState<String>
) {
    Text(
        if (kind == "emails") "Email addresses" else "Phone numbers",
        style = MaterialTheme.typography.titleMedium
    )
    // Read during composition; the add button stays disabled unless
    // nativeContactChannelsScreenIdle returns true for this state.
    val idle = nativeContactChannelsScreenIdle(state)
    TextButton(
        onClick = {
            // The row argument is left at its default.
            nativeContactChannelsScreenOpen(state, contactId, editorRevision, editorKey, kind, "add")
        },
        enabled = idle
    ) { Text(if (kind == "emails") "Add email" else "Add phone") }
}
