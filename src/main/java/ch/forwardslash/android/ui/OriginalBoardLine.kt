/*
 * Shows a one-line summary of the board and task that the review token was built from, read
 * through token.command.source.source. A missing board or item prints as null in the text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardCommentReview

@Composable
fun LazyItemScope.OriginalBoardLine(token: NativeBoardCommentReview) {
    Text(
        "Original Board ${token.command.source.source.boardId}, public ${token.command.source.source.board?.publicId}, creation ${token.command.source.source.board?.createdAt}; task #${token.command.source.source.seq}, creation ${token.command.source.source.item?.createdAt}.",
    )
}
