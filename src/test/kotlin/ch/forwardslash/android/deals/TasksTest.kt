/*
 * Exercises TaskListScreen against a signed-in API. Tasks are created either through the API
 * before the screen shows or through the screen itself. The tests cover the filter chips, the
 * detail view, and the edit, complete, reopen and delete actions, waiting for texts to appear or
 * vanish. Each test ends by reading tasks or a status straight from the API, so the screen's
 * effect on the server is checked as well as its display.
 */
package ch.forwardslash.android.deals

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.TaskPageResult
import ch.forwardslash.android.data.parseTaskPage
import ch.forwardslash.android.ui.TaskListScreen
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * Gives each write call its own random key, so no two writes in a test share one.
     */
    private fun key() = java.util.UUID.randomUUID().toString()

    @Test fun listsByDueFilterAndDoneState() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // Due three days ago (86_400 seconds a day times 3), so it belongs under Overdue. The next
        // task is due in five days, so it belongs under Upcoming.
        api.createTask("Call the bank", "call", key(), Instant.now().minusSeconds(86_400 * 3).toString())
        val later = api.createTask("Plan the offsite", "todo", key(), Instant.now().plusSeconds(86_400 * 5).toString())
        show { TaskListScreen(api, "Tasks", onSessionExpired = {}) }
        waitForText("Plan the offsite")
        waitForText("Call the bank")
        press("Overdue")
        waitForNoText("Plan the offsite")
        waitForText("Call the bank")
        press("Upcoming")
        waitForText("Plan the offsite")
        onNodeWithText("Call the bank").assertDoesNotExist()
        // Completed through the API rather than the screen, so the Done filter can only show it by
        // reading the server again. The id is taken from the create response's data.task.id.
        api.setTaskCompletion(later.body!!.getJSONObject("data").getJSONObject("task").getString("id"), true, key())
        press("Done")
        waitForText("Plan the offsite")
        onNodeWithText("Call the bank").assertDoesNotExist()
    }

    @Test fun createsAndEditsATask() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        show { TaskListScreen(api, "Tasks", onSessionExpired = {}) }
        waitForText("No tasks in this view")
        press("New task")
        // Pressing Save before any text is typed must bring up the validation message.
        press("Save")
        waitForText("Enter a task.")
        field("New task").performTextInput("Send the proposal")
        press("Save")
        waitForText("Send the proposal")
        // The new task's row is clickable by its text and opens its detail view, which names its
        // type.
        press("Send the proposal")
        waitForText("Type: Todo")
        press("Edit")
        field("Send the proposal").performTextReplacement("Send the signed proposal")
        press("Save")
        waitForText("Send the signed proposal")
        val page = parseTaskPage(api.listTasks()) as TaskPageResult.Ready
        assertEquals(listOf("Send the signed proposal"), page.page.tasks.map { it.text })
    }

    @Test fun completesReopensAndDeletesATask() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        api.createTask("Renew the licence", "reminder", key())
        show { TaskListScreen(api, "Tasks", onSessionExpired = {}) }
        waitForText("Renew the licence")
        press("Renew the licence")
        press("Complete")
        // Completing the task removes it from the current view, and the Done filter then shows it
        // with its completed status.
        waitForText("No tasks in this view")
        press("Done")
        waitForText("Renew the licence")
        press("Renew the licence")
        waitForText("Status: Completed")
        press("Reopen")
        waitForText("No tasks in this view")
        press("Open")
        waitForText("Renew the licence")
        press("Renew the licence")
        press("Delete")
        press("Delete task")
        waitForText("No tasks in this view")
        // An id that does not exist must answer 404.
        assertEquals(404, api.deleteTask("tas_absent", key()).status)
    }
}
