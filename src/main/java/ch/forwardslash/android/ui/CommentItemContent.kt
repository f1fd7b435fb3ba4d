/*
 * Renders one lazy-list row for the comment at index as its id, creation time and body. The index
 * must lie within items.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardComment

@Composable
fun LazyItemScope.CommentItemContent(items: List<NativeBoardComment>, index: Int) {
    val comment = items[index]
    Text("${comment.id}, ${comment.createdAt}: ${comment.body}")
}
