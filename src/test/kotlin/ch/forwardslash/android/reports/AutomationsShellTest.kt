/*
 * Creates an automation rule from the shell's Automations entry, checking that enabling it without
 * a task title is refused, then edits it. Switching the toggle back off and saving leaves the rule
 * shown as Disabled.
 */
package ch.forwardslash.android.reports

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForNoText
import ch.forwardslash.android.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Automation rules as the legacy variant's shell shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AutomationsShellTest {
    @Test fun aRuleIsCreatedAndEdited() = runUiThreadComposeUiTest(1024, 768) {
        openFromDrawer(signedInApi(), "Automations")
        press("Add automation rule")
        waitForText("Add automation rule")
        // settle waits until no indeterminate progress indicator shows, so the Enabled toggle is
        // on screen before it is clicked.
        settle()
        onNode(isToggleable()).performClick() // Enabled
        press("Create rule")
        waitForText("Enter a task title before enabling task creation.")
        field("Task title").performTextInput("Call back")
        field("Form ID").performTextInput("form-1")
        press("Create rule")
        waitForText("form submission: create task")
        waitForText("Enabled")
        // The rule's row is labelled with its trigger and action, and pressing it opens the
        // editor.
        press("form submission: create task")
        waitForText("Edit automation rule")
        waitForText("Call back")
        settle()
        onNode(isToggleable()).performClick() // Enabled
        press("Save rule")
        waitForNoText("Edit automation rule")
        waitForText("Disabled")
    }
}
