/*
 * Covers the board index and detail screens: browsing boards from the shell, creating a board
 * through a reviewed one-time create, and showing a board's summary line and metrics. Boards and
 * tasks are seeded through the support helpers on the same api object the screens read from.
 * createsABoard captures the item passed to onOpenBoard and checks its title once the new paged
 * read has listed the board.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.CrmShellBoardsContent
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.ui.NativeBoardCreationState
import ch.forwardslash.android.ui.TaskBoardDetailScreen
import ch.forwardslash.android.ui.TaskBoardsScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardsTest {
    @Test fun browsesBoardsAndOpensOneFromTheShell() = boardsTest {
        val api = signedInApi()
        api.board("Launch plan")
        api.board("Hiring")
        show(manualClock = false) { CrmShellBoardsContent(api, WS, onSessionExpired = {}) }
        waitForText("Launch plan")
        // Both seeded boards have no tasks and use the helper's default "private" privacy, so the
        // same subtitle appears exactly twice.
        onAllNodesWithText("0 tasks · private").assertCountEquals(2)
        click("Hiring")
        waitForText("Manage board")
        click("Back")
        waitForText("Launch plan")
    }

    @Test fun createsABoard() = boardsTest {
        val api = signedInApi()
        var opened: CrmModuleItem? = null
        show(manualClock = false) { TaskBoardsScreen(api, WS, onSessionExpired = {}, state = NativeBoardCreationState(), onOpenBoard = { opened = it }, onBack = {}) }
        waitForText("Create independent Board")
        onNodeWithText("New Board title").performTextInput("Roadmap")
        click("Review Board creation")
        click("Create original Board once")
        waitForText("Creation was acknowledged", substring = true)
        click("Start new paged read")
        // The index lists the new board as the actor's own; a tap opens it once the read has settled.
        val deadline = System.currentTimeMillis() + 10_000
        while (opened == null && System.currentTimeMillis() < deadline) {
            waitForText("Owned by you", substring = true)
            onNode(hasText("Owned by you", substring = true)).performClick()
        }
        assertEquals("Roadmap", opened?.title)
    }

    @Test fun showsABoardsSummaryAndMetrics() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        api.task(id, "Book the venue")
        api.task(id, "Send invitations")
        // The item carries the seeded board's real id and title, so the screen loads that board;
        // the other callbacks are empty because the test only reads what is shown.
        show(manualClock = false) { TaskBoardDetailScreen(api, CrmModuleItem(id, "Launch plan", ""), {}, {}, onManageFields = {}, onManageBoard = {}, onManageTasks = {}, onCsv = {}, onShares = {}, onDiscussion = {}, onAttachments = {}) }
        waitForText("Send invitations")
        onNodeWithText("private · Public link: edit · 2 tasks").assertExists()
        click("Summary")
        // Both seeded tasks were created with text only and none is completed, giving done 0, open
        // 2 and tasks 2.
        waitForText("done: 0 · open: 2 · overdue: 0 · tasks: 2")
    }
}
