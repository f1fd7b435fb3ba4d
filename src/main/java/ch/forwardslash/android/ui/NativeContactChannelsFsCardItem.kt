/*
 * Adapts the uncertain-command card into a lazy-list item by wrapping its content in FsCard.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeContactChannelCommand
import ch.forwardslash.android.data.NativeContactChannelReview
import ch.forwardslash.android.data.NativeContactChannelSnapshot

/**
 * Lazy-list item content (invoked on the item scope), passing the command, state and release holder unchanged to the card content.
 */
internal class NativeContactChannelsFsCardItem(private val command: NativeContactChannelCommand, private val state: NativeContactChannelState, private val releaseState: MutableState<Pair<NativeContactChannelReview, NativeContactChannelSnapshot>?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FsCard { with(NativeContactChannelsFsCardContent(command, state, releaseState)) { invoke() } }
    }
}
