/*
 * Acts as a ready-made click handler: invoking it forwards the captured kind, row, state,
 * contactId and editor holders to nativeContactChannelsScreenOpen with mode "verify".
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeContactChannel

/** Verify — opens the channel editor in verify mode for this row. */
internal class VerifyChannelAction(
    private val kind: String,
    private val row: NativeContactChannel,
    private val state: NativeContactChannelState,
    private val contactId: String,
    private val editorRevision: MutableState<Long>,
    private val editorKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Every invocation reuses the row fixed at construction, even after the list changes.
        nativeContactChannelsScreenOpen(state, contactId, editorRevision, editorKey, kind, "verify", row)
    }
}
