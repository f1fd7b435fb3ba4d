/*
 * Drives one board's task lifecycle screen and task item screen, where each change is reviewed,
 * sent and then reread before the screen shows the result. createsAndDeletesATask first sends an
 * empty task to reach the server's refusal, rereads, then creates a task with a priority and
 * deletes it. editsATaskField changes the text of one of two seeded tasks through a multi-step
 * edit. Each outcome is confirmed against api.tasks as well as on screen.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.ui.NativeBoardTaskLifecycleScreen
import ch.forwardslash.android.ui.NativeBoardTaskLifecycleState
import ch.forwardslash.android.ui.NativeTaskBoardItemState
import ch.forwardslash.android.ui.NativeTaskBoardItemsScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardTasksTest {
    @Test fun createsAndDeletesATask() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        show(manualClock = false) { NativeBoardTaskLifecycleScreen(api, WS, id, NativeBoardTaskLifecycleState(), {}, {}) }
        waitForText("No tasks on this board.")
        // The server refuses a task without text; the refusal needs a new read before the next request.
        click("Create task")
        click("Review creation")
        click("Create reviewed task")
        // The message's range, 1 to 100,000 characters, is the accepted length of a task's text.
        waitForText("Enter a task of 1 to 100,000 characters.")
        click("Reread original")
        waitForText("Review")
        click("Discard")
        click("Create task")
        onNodeWithText("Task").performTextInput("Book the venue")
        // The priority picked here is read back as "high" in the assertion below.
        click("high")
        click("Review creation")
        click("Create reviewed task")
        waitForText("The task create was acknowledged", substring = true)
        click("Reread original")
        waitForText("Book the venue")
        assertEquals(listOf("Book the venue" to "high"), api.tasks(id).map { it.text to it.priority })
        click("Review deletion")
        click("Delete task")
        waitForText("The task delete was acknowledged", substring = true)
        click("Reread original")
        waitForText("No tasks on this board.")
        assertEquals(emptyList<Any>(), api.tasks(id))
    }

    @Test fun editsATaskField() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        api.task(id, "Book the venue")
        api.task(id, "Send invitations")
        show(manualClock = false) { NativeTaskBoardItemsScreen(api, WS, id, NativeTaskBoardItemState(api), {}, {}) }
        waitForText("Send invitations")
        // With two tasks listed, the support click takes the first enabled "Edit text", which the
        // final assertion shows belongs to "Book the venue".
        click("Edit text")
        onNodeWithText("Title").performTextReplacement("Book the garden venue")
        click("Next")
        click("Reviewed source command")
        waitForText("The original one-field task request was acknowledged", substring = true)
        click("Refresh current board and original affected task")
        waitForText("Book the garden venue")
        // The second task keeps its text, so the edit touched only the chosen task.
        assertEquals(listOf("Book the garden venue", "Send invitations"), api.tasks(id).map { it.text })
    }
}
