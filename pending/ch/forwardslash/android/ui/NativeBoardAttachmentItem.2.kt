/*
 * Renders one attachment row from an untyped list, showing filename, id and size separated by
 * middle dots.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardAttachment

class NativeBoardAttachmentItem(
    private val items: List<Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a NativeBoardAttachment; any other type throws a ClassCastException.
        val attachment = items[index] as NativeBoardAttachment
        Text("${attachment.filename} · ${attachment.id} · ${attachment.size} bytes")
    }
}
