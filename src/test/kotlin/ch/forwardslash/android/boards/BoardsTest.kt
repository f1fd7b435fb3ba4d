package ch.forwardslash.android.boards

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.ui.NativeBoardCreationState
import ch.forwardslash.android.ui.NativeBoardsScreen
import ch.forwardslash.android.ui.TaskBoardDetailScreen
import ch.forwardslash.android.ui.TaskBoardsScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardsTest {

    @Test fun createsABoard() = runComposeUiTest {
        val api = signedInApi()
        var opened: CrmModuleItem? = null
        show { TaskBoardsScreen(api, WS, onSessionExpired = {}, state = NativeBoardCreationState(), onOpenBoard = { opened = it }, onBack = {}) }
        waitForText("Create independent Board")
        onNodeWithText("New Board title").performTextInput("Roadmap")
        onNodeWithText("Review Board creation").performClick()
        onNodeWithText("Create original Board once").performClick()
        waitForText("Creation was acknowledged", substring = true)
        onNodeWithText("Start new paged read").performClick()
        waitForText("Open")
        onNodeWithText("Open").performClick()
        assertEquals("Roadmap", opened?.title)
    }

    @Test fun showsABoardsSummaryAndMetrics() = runComposeUiTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        api.task(id, "Book the venue")
        api.task(id, "Send invitations")
        show { TaskBoardDetailScreen(api, CrmModuleItem(id, "Launch plan", ""), {}, {}, onManageFields = {}, onManageBoard = {}, onManageTasks = {}, onCsv = {}, onShares = {}, onDiscussion = {}, onAttachments = {}) }
        waitForText("Send invitations")
        onNodeWithText("private · Public link: edit · 2 tasks").assertExists()
        onNodeWithText("Summary").performClick()
        waitForText("done: 0 · open: 2 · overdue: 0 · tasks: 2")
    }
}
