/*
 * Drives the meeting notes screen with Compose UI tests against a signed-in API, using the press
 * and field helpers, which let the screen settle before each touch. Each test seeds a fresh
 * meeting through StandInServer.op and shows NativeMeetingNotesScreen for it. It then walks one
 * review-then-send flow after another, checking the text each step leaves on screen. The first
 * test also reads the task list back through the API, so it checks what the server stored as well
 * as what the screen showed.
 */
package ch.forwardslash.android.deals

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TaskPageResult
import ch.forwardslash.android.data.parseTaskPage
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.NativeMeetingNotesScreen
import ch.forwardslash.android.ui.NativeMeetingNotesState
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    /**
     * Seeds a meeting that starts one hour from now and ends two hours from now, and returns its
     * id. The !! makes a null result from op stop the test here rather than on the screen.
     */
    private fun meeting(title: String) = StandInServer.op("dealsMeeting", "ws-plain", "usr-plain", title,
        Instant.now().plusSeconds(3_600).toString(), Instant.now().plusSeconds(7_200).toString())!!

    /**
     * The notes state is built inside remember, so every recomposition during a test keeps the
     * same state object. Session expiry does nothing in these tests.
     */
    private fun ComposeUiTest.notes(api: ForwardslashApi, id: String) = show {
        NativeMeetingNotesScreen(api, "ws-plain", id, remember { NativeMeetingNotesState() }, onSessionExpired = {})
    }

    @Test fun savesNotesSummarisesThemAndTurnsActionsIntoTasks() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        notes(api, meeting("Pricing call"))
        press("Edit notes, decisions and actions")
        field("Notes").performTextInput("Pricing agreed.\nDecision: Start in May\nAction: Send the contract")
        press("Review notes save")
        press("Send")
        waitForText("Original note save acknowledged", substring = true)
        press("Generate unsaved summary proposal")
        press("Send")
        waitForText("Unsaved summary proposal")
        press("Review saving this proposal")
        press("Send")
        waitForText("Saved action items")
        waitForNoText("Unsaved summary proposal")
        settle()
        // onNode fails unless exactly one toggleable node exists, so the notes typed above must
        // produce a single selectable action.
        onNode(isToggleable()).performClick()
        press("Create selected tasks")
        press("Send")
        waitForText("1 task creations acknowledged", substring = true)
        // The cast fails the test unless parseTaskPage returns Ready. The only task text must be
        // the one from the Action line typed into the notes.
        val tasks = parseTaskPage(api.listTasks()) as TaskPageResult.Ready
        assertEquals(listOf("Send the contract"), tasks.page.tasks.map { it.text })
    }

    @Test fun updatesRecordsTheOutcomeOfAndCancelsAMeeting() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        notes(api, meeting("Pricing call"))
        press("Update meeting")
        field("Pricing call").performTextReplacement("Pricing call with legal")
        press("Save changes")
        press("Send exact request")
        waitForText("Meeting: Pricing call with legal")
        press("Record outcome")
        press("Save changes")
        press("Send exact request")
        waitForText("Status completed · outcome held")
        press("Cancel meeting")
        press("Send exact request")
        waitForText("Status cancelled · outcome held")
    }
}
