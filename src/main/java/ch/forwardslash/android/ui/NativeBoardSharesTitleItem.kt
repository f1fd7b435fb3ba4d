/*
 * Shows the scoped board's title, or fallback text when the snapshot's source has no board,
 * followed by a notice when the actor is not the owner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardShareSnapshot

@Composable
internal fun LazyItemScope.NativeBoardSharesTitleItem(
    actual: NativeBoardShareSnapshot,
) {
    val textStyle = MaterialTheme.typography.titleLarge
    Text(
        text = actual.source.board?.title ?: "The scoped Board is absent",
        style = textStyle,
    )
    // Shown whenever owned is false; the notice text covers both non-ownership and a missing
    // board.
    if (!actual.owned) {
        Text(
            text = "This actor is not the current owner of the original readable Board, or the Board is absent. Private share rows are unavailable. A workspace administrator cannot substitute for the owner.",
        )
    }
}
