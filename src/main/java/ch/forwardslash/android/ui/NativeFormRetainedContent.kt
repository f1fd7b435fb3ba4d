/*
 * Composes a heading and one button per retained request id, and a press opens that id only if it
 * still passes both checks.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender

@Composable
internal fun ColumnScope.NativeFormRetainedContent(
    ids: List<String>,
    writes: NativePageWriteInterlock,
    render: NativePageWriteRender,
    forms: NativeFormWorkspace,
    presentation: NativePagePresentation,
    onOpen: (String) -> Unit,
) {
    Text("Original Form requests and private unsent edits")
    // Buttons follow the caller's list, so a button can exist for an id the workspace no longer
    // holds, and its click is then ignored.
    ids.forEach { id ->
        // Recheck the write interlock and the retained request ids at click time.
        val onClick = remember(writes, render, forms, presentation, id, onOpen) {
            {
                // The remembered lambda is rebuilt whenever any key changes, so it never holds
                // stale arguments, and a failed check drops the click silently.
                if (
                    writes.current(render) &&
                    forms.requestIds(presentation).contains(id)
                ) {
                    onOpen(id)
                }
            }
        }
        TextButton(
            onClick = onClick,
        ) { Text("Open original Form $id") }
    }
}
