/*
 * Renders one list entry. It looks up the channel at the index and places
 * NativeContactChannelsScreenCardContent inside an FsCard, together with the shared state and
 * editor delegates.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeContactChannel

class NativeContactChannelsScreenItem(
    private val items: List<NativeContactChannel>,
    private val state: NativeContactChannelState,
    private val contactId: String,
    private val kind: String,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorKeyDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val channel = items[index]
        FsCard {
            NativeContactChannelsScreenCardContent(channel, state, contactId, kind, editorRevisionDelegate, editorKeyDelegate)
        }
    }
}
