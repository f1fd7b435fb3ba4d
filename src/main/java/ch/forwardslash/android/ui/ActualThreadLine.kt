/*
 * Reports how many comments the actual read returned. A null comment list, unlike an empty one,
 * yields the missing task/Board message instead of zero.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardConversationSnapshot

@Composable
fun LazyItemScope.ActualThreadLine(actualRead: NativeBoardConversationSnapshot) {
    Text(
        actualRead.comments?.let { comments ->
            "Actual complete thread: ${comments.size} comments."
        } ?: "No thread is projected for the missing actual task/Board.",
    )
}
