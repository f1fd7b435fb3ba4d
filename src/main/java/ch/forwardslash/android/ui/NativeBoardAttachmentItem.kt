/*
 * Shows one attachment, picked from the list by index, as a single text line of its filename, id
 * and byte size.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardAttachment

@Composable
internal fun NativeBoardAttachmentItem(items: List<NativeBoardAttachment>, index: Int) {
    val attachment = items[index]
    Text(
        text = "${attachment.filename} · ${attachment.id} · ${attachment.size} bytes",
    )
}
