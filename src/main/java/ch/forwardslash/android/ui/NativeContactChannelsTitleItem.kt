/*
 * Renders the contact's display title as a lazy-list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeContactChannelSnapshot

internal class NativeContactChannelsTitleItem(private val actual: NativeContactChannelSnapshot, private val contactId: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Falls back to the raw contact id when the snapshot has no name.
        Text(text = actual.name ?: contactId, style = MaterialTheme.typography.titleLarge)
    }
}
