/*
 * A lazy list item showing a fixed warning through FsBanner, with the Board id read from the read
 * need's command source.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardLifecycleReadNeed

private class ReadNeedBannerItem(private val need: NativeBoardLifecycleReadNeed) {
    @Composable
    fun LazyItemScope.Emit() {
        // Only the Board id varies; the rest of the message is constant.
        FsBanner("A separately begun actual read of original Board ${need.command.source.boardId} is required before any new Board/task write. A missing updated Board is not acknowledgement; an acknowledged deletion also requires actual absence.")
    }
}
