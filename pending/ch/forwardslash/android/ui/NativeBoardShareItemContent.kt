/*
 * Draws one row of a lazy board-share list. For each index it takes the share from items and draws
 * it inside FsCard through NativeBoardShareCardContent. It passes along the render gate,
 * presentation, shared state, board id, snapshot, mounted flag and confirmation state fixed when
 * it was built.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardShare
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.NativeBoardShareSnapshot

private class NativeBoardShareItemContent(private val items: List<NativeBoardShare>, private val renderGate: NativeBoardShareRenderGate, private val render: NativeBoardSharePresentation, private val state: NativeBoardSharesState, private val boardId: String, private val actual: NativeBoardShareSnapshot, private val mounted: MutableState<Boolean>, private val confirmation: MutableState<NativeBoardShareReview?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must stay within items, and one outside it throws.
        val share = items[index]
        FsCard { NativeBoardShareCardContent(share, renderGate, render, state, boardId, actual, mounted, confirmation) }
    }
}
