/*
 * Shows the fresh board read for a review. When the snapshot has no board, the whole line becomes
 * the 404 message, and a missing task creation time shows as unavailable.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardConversationSnapshot

@Composable
fun LazyItemScope.ActualBoardLine(actualRead: NativeBoardConversationSnapshot) {
    Text(
        actualRead.source.board?.let { board ->
            "Actual Board ${board.title}, public ${board.publicId}, creation ${board.createdAt}. Task creation ${actualRead.source.item?.createdAt ?: "unavailable"}."
        } ?: "The actual tenant Board read returned 404.",
    )
}
