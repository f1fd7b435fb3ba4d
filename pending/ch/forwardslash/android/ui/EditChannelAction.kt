/*
 * Stores one existing row and its screen context, then forwards them to
 * nativeContactChannelsScreenOpen in "edit" mode when invoked. Because it implements () -> Unit,
 * an instance can be passed directly as a click handler.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeContactChannel

/** Edit — opens the channel editor in edit mode for this row. */
internal class EditChannelAction(
    private val kind: String,
    private val row: NativeContactChannel,
    private val state: NativeContactChannelState,
    private val contactId: String,
    private val editorRevision: MutableState<Long>,
    private val editorKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The same MutableState holders are passed along, not snapshots of their values.
        nativeContactChannelsScreenOpen(state, contactId, editorRevision, editorKey, kind, "edit", row)
    }
}
