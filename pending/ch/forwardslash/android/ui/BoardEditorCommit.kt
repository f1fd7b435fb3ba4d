/*
 * Renders the rename editor's Save button. Save is enabled only when active reports the editor as
 * current and captureNativeBoardLifecycle accepts the draft title. A click passes the title change
 * to prepare.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardLifecycleReview
import ch.forwardslash.android.data.NativeBoardNameDraft
import ch.forwardslash.android.data.captureNativeBoardLifecycle

@Suppress("ktlint:standard:filename")
internal class BoardEditorCommit(
    private val state: NativeBoardLifecycleState,
    private val stamp: Long,
    private val access: Long,
    private val instance: Long,
    private val boardId: String,
    private val workspaceId: String,
    private val editor: NativeBoardNameDraft,
    private val editorRevision: MutableState<Long>,
    private val rename: MutableState<Boolean>,
    private val review: MutableState<NativeBoardLifecycleReview?>,
) {
    @Composable
    operator fun invoke() {
          // Saving is only offered while the editor is current and the new title passes validation.
          val canCommit = active(stamp, access, instance, state, editorRevision, rename) &&
              runCatching { captureNativeBoardLifecycle(editor.source, "title", editor.value) }.isSuccess
          val commitEdit = {
              if (active(stamp, access, instance, state, editorRevision, rename)) {
                  // editor.source is the source stored when the draft was seeded, so the new title
                  // is prepared against that source.
                  prepare(state, boardId, workspaceId, review, editorRevision, rename, "title", editor.value, editor.source)
              }
          }
          TextButton(onClick = commitEdit, enabled = canCommit) { Text("Save") }
    }
}
