package ch.forwardslash.android.deals

import ch.forwardslash.android.drawer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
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
        fun open(entry: String) {
            settle()
            drawer(entry)
        }
        open("Pipeline")
        waitForText("No opportunities")
        open("Tasks")
        waitForText("Prepare the quote")
        open("Calls")
        waitForText("+41 44 000 00 07")
        open("Calendar")
        waitForText("Call +41 44 000 00 07", substring = true)
        press("Board review")
        press("Join meeting")
        waitForText("Meeting: Board review")
    }
}
