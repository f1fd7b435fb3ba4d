/*
 * Shows a title-style heading in a lazy list item that names the sequence number of the snapshot's
 * source task.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardConversationSnapshot

@Composable
internal fun LazyItemScope.NativeBoardDiscussionTitle(
  snapshot: NativeBoardConversationSnapshot,
) {
  Text(
    "Discussion for task #${snapshot.source.seq}",
    style = MaterialTheme.typography.titleMedium,
  )
}
