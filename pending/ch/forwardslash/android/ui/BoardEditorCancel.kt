/*
 * Renders the rename editor's Cancel button. It is always enabled, but a click closes the editor
 * only while active holds. The name draft in state.names is left untouched, so reopening the
 * editor restores it.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:filename")
internal class BoardEditorCancel(
    private val state: NativeBoardLifecycleState,
    private val stamp: Long,
    private val access: Long,
    private val instance: Long,
    private val editorRevision: MutableState<Long>,
    private val rename: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
          val cancel = { if (active(stamp, access, instance, state, editorRevision, rename)) {
              closeEditor(editorRevision, rename)
          }   }
          TextButton(onClick = cancel) { Text("Cancel") }
    }
}
