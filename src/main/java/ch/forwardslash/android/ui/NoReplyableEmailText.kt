/*
 * Shows a fixed notice that the conversation has no replyable email. Its colour is
 * onSurfaceVariant, read from the current MaterialTheme color scheme, and it can only be called
 * within lazy list items.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NoReplyableEmailText() {
    Text("This conversation does not have a replyable email.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
