package ch.forwardslash.android.deals

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.ForwardslashApp
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The area's screens as the legacy variant's shell shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DealsShellTest {
    @Test fun theDrawerOpensPipelineTasksCallsAndCalendarWithItsMeetings() = runComposeUiTest {
        val seeded = signedInApi()
        seeded.createTask("Prepare the quote", "todo", UUID.randomUUID().toString())
        seeded.createCallLog("out", "+41 44 000 00 07", null, null, null, "answered", null, null, UUID.randomUUID().toString())
        val start = java.time.Instant.now().plusSeconds(7_200)
        seeded.createCalendarEvent("Board review", "$start", "${start.plusSeconds(3_600)}", "UTC", UUID.randomUUID().toString())
        // The saved session is restored at launch.
        show { ForwardslashApp(seeded) }
        waitForText("Today in Plain Workspace")
        fun drawer(entry: String) {
            settle()
            mainClock.autoAdvance = true // the drawer slides in and out
            onNodeWithContentDescription("Menu").performClick()
            onNodeWithText(entry).performClick()
            mainClock.autoAdvance = false
            waitFor("the drawer to close") { onAllNodesWithText("Sign out").fetchSemanticsNodes().all { it.boundsInRoot.right <= 0f } }
        }
        drawer("Pipeline")
        waitForText("No opportunities")
        drawer("Tasks")
        waitForText("Prepare the quote")
        drawer("Calls")
        waitForText("+41 44 000 00 07")
        drawer("Calendar")
        waitForText("Call +41 44 000 00 07", substring = true)
        press("Board review")
        press("Join meeting")
        waitForText("Meeting: Board review")
    }
}
