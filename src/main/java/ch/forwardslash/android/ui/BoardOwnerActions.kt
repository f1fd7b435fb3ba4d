/*
 * Shows a board's title, task count, privacy, archive status and public-link permission, followed
 * by owner actions. Rename is always listed; privacy, link permission, archive and delete appear
 * only when board.canManage. Each button's enabled flag is read from idle(state) when composed,
 * and each click hands an action name and target value to prepare along with the shared review,
 * editorRevision and rename states. Rename keeps a name draft in state.names keyed by boardId,
 * bumps editorRevision and sets rename to true. Discard rename removes that draft and calls
 * closeEditor.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardLifecycleReview
import ch.forwardslash.android.data.NativeBoardNameDraft
import ch.forwardslash.android.data.NativeTaskBoard

@Suppress("ktlint:standard:filename")
internal class BoardOwnerActions(
    private val board: NativeTaskBoard,
    private val state: NativeBoardLifecycleState,
    private val boardId: String,
    private val workspaceId: String,
    private val editorRevision: MutableState<Long>,
    private val rename: MutableState<Boolean>,
    private val review: MutableState<NativeBoardLifecycleReview?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
          Text(text = board.title.ifEmpty { "Untitled board" }, style = MaterialTheme.typography.titleLarge)
          // A non-null archivedAt means archived, so an unarchived private board with three items
          // reads "3 current tasks · private · Active".
          Text(text = "${board.items.size} current tasks · ${board.privacy} · ${if (board.archivedAt != null) { "Archived" } else { "Active" }}")
          Text(text = "Public-link permission: ${if (board.permission == "rw") "Visitors can edit" else "Visitors can view"}. This does not control workspace members' write access.")
          // The enabled flag reflects state only at composition, so openEditor checks idle(state)
          // again when clicked.
          val renameEnabled = idle(state)
          val openEditor = {
              if (idle(state)) {
                  val source = originalSource(state, boardId, workspaceId)
                  // A null source makes the click do nothing: no draft is seeded, the revision is
                  // not bumped and the editor stays closed.
                  if (source != null) {
                      // Keep an existing name draft; only seed one from the current title when none exists.
                      if (state.names[boardId] == null) {
                          state.names = state.names + (boardId to NativeBoardNameDraft(source, board.title))
                      }
                      // Each opening raises the counter by one, from 4 to 5 for example, so every
                      // opening of the editor gets its own revision value.
                      editorRevision.value = editorRevision.value + 1L
                      rename.value = true
                  }
              }
          }
          TextButton(onClick = openEditor, enabled = renameEnabled) { Text("Rename") }
        if (board.canManage) {
              val privacyEnabled = idle(state)
              val togglePrivacy = {
                val next = if (board.privacy == "private") {"public"} else {"private"}
                prepare(state, boardId, workspaceId, review, editorRevision, rename, "privacy", next)
            }
              TextButton(onClick = togglePrivacy, enabled = privacyEnabled) {
                  Text(if (board.privacy == "private") "Make public" else "Make private")
              }
              val modeEnabled = idle(state)
              val toggleMode = {
                val next = if (board.permission == "rw") {"r"} else {"rw"}
                prepare(state, boardId, workspaceId, review, editorRevision, rename, "permission", next)
            }
              TextButton(onClick = toggleMode, enabled = modeEnabled) {
                  Text(if (board.permission == "rw") "Make link view-only" else "Let link visitors edit")
              }
              val archiveEnabled = idle(state)
              val toggleArchive = {
                val next = (board.archivedAt == null).toString()
                prepare(state, boardId, workspaceId, review, editorRevision, rename, "archived", next)
            }
              TextButton(onClick = toggleArchive, enabled = archiveEnabled) {
                  Text(if (board.archivedAt == null) "Archive" else "Restore")
              }
              val deleteEnabled = idle(state)
              // Delete is the only action that passes no target value to prepare.
              val deleteBoard = { prepare(state, boardId, workspaceId, review, editorRevision, rename, "delete") }
              TextButton(onClick = deleteBoard, enabled = deleteEnabled) { Text("Delete") }
          } else {
              Text(text = "Only this Board's owner or an actual workspace administrator can change access, archive or delete it.")
          }
          // The discard button depends only on a draft existing for this board, so it stays
          // visible after Cancel, which leaves the draft in place.
          if (state.names[boardId] != null) {
              val closeEnabled = idle(state)
              val closeRename = {
                state.names = state.names - boardId
                closeEditor(editorRevision, rename)
            }
              TextButton(onClick = closeRename, enabled = closeEnabled) { Text("Discard rename") }
          }
    }
}
