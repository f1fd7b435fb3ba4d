/*
 * Walks one Target through the Targets screen in a single test, since each step starts from the
 * screen the step before it left. An empty save is refused and its message stays after the editor
 * closes. The target is then named, given an objective and a goal of 12, edited to 120 and
 * archived until the empty state returns.
 */
package ch.forwardslash.android.reports

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForNoText
import ch.forwardslash.android.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Targets as the legacy variant's shell shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TargetsShellTest {
    @Test fun aTargetIsCreatedEditedAndArchived() = runUiThreadComposeUiTest(1024, 768) {
        openFromDrawer(signedInApi(), "Targets")
        waitForText("No targets")
        press("New target")
        // Saving with no name is refused with the name-length message.
        press("Save")
        // The error shows in the editor while it stays open (the screen banner is hidden under it).
        waitForText("Enter a Target name of up to 160 characters.")
        press("Close")
        // After the editor closes, the same message is still on the screen.
        waitForText("Enter a Target name of up to 160 characters.")
        press("Edit")
        field("Name").performTextInput("Q3 meetings")
        field("Objective").performTextInput("Book more first meetings")
        field("Goal").performTextInput("12")
        press("Save")
        waitForText("Target save acknowledged.")
        // A saved Target opens in its detail.
        waitForText("Book more first meetings")
        press("Edit")
        field("Goal").performTextClearance()
        field("Goal").performTextInput("120")
        press("Save")
        waitForText("Target save acknowledged.")
        // Progress reads as done over goal; nothing is done yet, so the new goal shows as 0 / 120.
        waitForText("0 / 120", substring = true)
        press("Archive")
        press("Confirm")
        waitForText("Target archive acknowledged.")
        // The archived target leaves the list, so the empty state returns and its name is gone.
        waitForText("No targets")
        waitForNoText("Q3 meetings")
    }
}
