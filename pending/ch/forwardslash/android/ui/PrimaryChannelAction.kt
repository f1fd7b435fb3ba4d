/*
 * Captures a row and the shared editor holders at construction, then, as a () -> Unit, calls
 * nativeContactChannelsScreenOpen with mode "primary" each time it is invoked.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeContactChannel

/** Make primary — opens the channel editor in primary mode for this row. */
internal class PrimaryChannelAction(
    private val kind: String,
    private val row: NativeContactChannel,
    private val state: NativeContactChannelState,
    private val contactId: String,
    private val editorRevision: MutableState<Long>,
    private val editorKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Mode is the only argument that differs from the edit, verify and remove actions.
        nativeContactChannelsScreenOpen(state, contactId, editorRevision, editorKey, kind, "primary", row)
    }
}
