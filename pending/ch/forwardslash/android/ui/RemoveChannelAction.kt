/*
 * Binds one row to nativeContactChannelsScreenOpen in "remove" mode. The constructor values are
 * fixed, and calling the instance as () -> Unit performs the open with them.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeContactChannel

/** Remove — opens the channel editor in remove mode for this row. */
internal class RemoveChannelAction(
    private val kind: String,
    private val row: NativeContactChannel,
    private val state: NativeContactChannelState,
    private val contactId: String,
    private val editorRevision: MutableState<Long>,
    private val editorKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted directly here; the opened editor handles removal.
        nativeContactChannelsScreenOpen(state, contactId, editorRevision, editorKey, kind, "remove", row)
    }
}
