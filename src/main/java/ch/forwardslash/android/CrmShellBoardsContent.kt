/*
 * The shell's "Boards" screen: the Board directory, Board creation, one Board's summary and the
 * Board screens it opens (Board settings, field changes of tasks, creating and deleting tasks,
 * CSV, shares, discussion, task files). Every Board state shares one mutation interlock, so a held Board or
 * task request blocks the others until its read confirms it; the states and the open Board belong
 * to the workspace and start afresh after a switch.
 */
package ch.forwardslash.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.NativeBoardAttachmentsScreen
import ch.forwardslash.android.ui.NativeBoardAttachmentsState
import ch.forwardslash.android.ui.NativeBoardConversationScreen
import ch.forwardslash.android.ui.NativeBoardConversationState
import ch.forwardslash.android.ui.NativeBoardCreationState
import ch.forwardslash.android.ui.NativeBoardCsvScreen
import ch.forwardslash.android.ui.NativeBoardCsvState
import ch.forwardslash.android.ui.NativeBoardLifecycleScreen
import ch.forwardslash.android.ui.NativeBoardLifecycleState
import ch.forwardslash.android.ui.NativeBoardMutationInterlock
import ch.forwardslash.android.ui.NativeBoardSharesScreen
import ch.forwardslash.android.ui.NativeBoardSharesState
import ch.forwardslash.android.ui.NativeBoardTaskLifecycleScreen
import ch.forwardslash.android.ui.NativeBoardTaskLifecycleState
import ch.forwardslash.android.ui.NativeBoardsScreen
import ch.forwardslash.android.ui.NativeTaskBoardItemState
import ch.forwardslash.android.ui.NativeTaskBoardItemsScreen
import ch.forwardslash.android.ui.TaskBoardDetailScreen
import ch.forwardslash.android.ui.TaskBoardsScreen

/**
 * Routes the Boards screens by the page string. Every holder is remembered under workspaceId, so a
 * workspace switch recreates the interlock, all eight request states, the open Board and the page,
 * which then starts again at "Boards".
 */
@Composable
internal fun CrmShellBoardsContent(api: ForwardslashApi, workspaceId: String, onSessionExpired: () -> Unit) {
    // This is created first because each of the eight states below receives this one instance
    // rather than building its own.
    val interlock = remember(workspaceId) { NativeBoardMutationInterlock() }
    val creation = remember(workspaceId) { NativeBoardCreationState(interlock) }
    val lifecycle = remember(workspaceId) { NativeBoardLifecycleState(interlock) }
    // Unlike its siblings, this state is keyed on api as well as workspaceId, because it is
    // constructed with api; a new api instance yields a fresh state even within the same
    // workspace.
    val fields = remember(api, workspaceId) { NativeTaskBoardItemState(api, interlock) }
    val tasks = remember(workspaceId) { NativeBoardTaskLifecycleState(interlock) }
    val csv = remember(workspaceId) { NativeBoardCsvState(interlock) }
    val shares = remember(workspaceId) { NativeBoardSharesState(interlock) }
    val conversation = remember(workspaceId) { NativeBoardConversationState(interlock) }
    val attachments = remember(workspaceId) { NativeBoardAttachmentsState(interlock) }
    // Stays null until a Board is opened from the directory or from creation. No branch below
    // clears it, so going back to the directory still keeps the last Board held.
    val board = remember(workspaceId) { mutableStateOf<CrmModuleItem?>(null) }
    // "Boards", "New board", or the open Board's page: "Board" and the screens it opens.
    val page = remember(workspaceId) { mutableStateOf("Boards") }
    // Both the directory and the creation screen use this: it records the chosen Board, then shows
    // that Board's summary.
    val open: (CrmModuleItem) -> Unit = { board.value = it; page.value = "Board" }
    // Returns from any Board screen to the summary and leaves the stored Board as it is.
    val toBoard = { page.value = "Board" }
    val current = board.value
    // Shows the directory whenever no Board is held, except for creation, which needs none; this
    // keeps the current!! calls below from ever running on null. Example: page "CSV" with board
    // null evaluates to "Boards", which no branch names, so else shows NativeBoardsScreen. Page
    // "New board" with board null stays on creation.
    when (if (current == null && page.value != "New board") "Boards" else page.value) {
        "New board" -> TaskBoardsScreen(api, workspaceId, onSessionExpired, creation, onOpenBoard = open, onBack = { page.value = "Boards" })
        "Board" -> TaskBoardDetailScreen(
            api, current!!, onSessionExpired, onBack = { page.value = "Boards" },
            onManageFields = { page.value = "Field changes" }, onManageBoard = { page.value = "Board settings" },
            onManageTasks = { page.value = "Tasks" }, onCsv = { page.value = "CSV" }, onShares = { page.value = "Shares" },
            onDiscussion = { page.value = "Discussion" }, onAttachments = { page.value = "Attachments" },
            boardChangesBlocked = interlock.held,
        )
        "Board settings" -> NativeBoardLifecycleScreen(api, workspaceId, current!!.id, lifecycle, onSessionExpired, onBack = toBoard,
            onOpenFields = { page.value = "Field changes" }, onDismiss = toBoard)
        "Field changes" -> NativeTaskBoardItemsScreen(api, workspaceId, current!!.id, fields, onSessionExpired, onBack = toBoard, onDismiss = toBoard)
        "Tasks" -> NativeBoardTaskLifecycleScreen(api, workspaceId, current!!.id, tasks, onSessionExpired, onBack = toBoard)
        "CSV" -> NativeBoardCsvScreen(api, workspaceId, current!!.id, csv, onSessionExpired, onBack = toBoard)
        "Shares" -> NativeBoardSharesScreen(api, workspaceId, current!!.id, shares, onSessionExpired, onBack = toBoard)
        "Discussion" -> NativeBoardConversationScreen(api, workspaceId, current!!.id, conversation, onSessionExpired, onBack = toBoard)
        "Attachments" -> NativeBoardAttachmentsScreen(api, workspaceId, current!!.id, attachments, onSessionExpired, onBack = toBoard)
        else -> NativeBoardsScreen(api, workspaceId, onSessionExpired, onOpenBoard = open, onCreateBoard = { page.value = "New board" }, showHint = false)
    }
}
