/*
 * Shows the selected task's files heading and at most one status line, telling a missing task
 * apart from a register confirmed to be empty.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot

@Composable
internal fun LazyItemScope.NativeBoardAttachmentFilesItem(
    selected: Int,
    actual: NativeBoardAttachmentsSnapshot,
) {
    Text("Task #$selected files", style = MaterialTheme.typography.titleMedium)
    // This branch wins even when files is an empty list.
    if (actual.source.board == null || actual.source.item == null) {
        Text("The actual task is missing or unavailable. No empty file register was inferred.")
    } else if (actual.files?.isEmpty() == true) {
        Text("No files in this complete task register.")
    }
}
