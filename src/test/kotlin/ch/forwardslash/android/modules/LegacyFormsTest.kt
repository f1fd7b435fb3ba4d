/*
 * Seeds two forms and two submissions for the first form, opens Forms, and tries each write the
 * screen offers: saving an edit, publishing, retrying a notification and deleting. Each attempt
 * must end on a refusal text instead of a change. The edit, retry and delete refusals all contain
 * held, and the test counts how many of them show at once to tell the retry's refusal from the
 * delete's.
 */
package ch.forwardslash.android.modules

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Legacy form writes are held: edit, publish, retry and delete all answer the 409 the API gives. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LegacyFormsTest {
    /**
     * Matched with substring = true, because it is only part of the refusal message.
     */
    private val held = "Use the retained existing Form controls"

    @Test fun readsFormsAndHoldsEveryWrite() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val form = seed("forms", """{"title":"Contact us","page_status":"draft","submission_count":2,
            "config":{"fields":[{"key":"email","label":"Email","type":"email","required":true}]}}""")
        seed("forms", """{"title":"Newsletter","page_status":"published"}""")
        seed("form_submissions", """{"formId":"$form","values":{"email":"bo@acme.example"},"notification":{"state":"delivered"}}""")
        seed("form_submissions", """{"formId":"$form","values":{"email":"ann@acme.example"},"notification":{"state":"failed","retryable":true}}""")
        openModule(api, "Forms")
        waitForText("Newsletter")
        onNodeWithText("Contact us").performClick()
        waitForText("Publication")
        onNodeWithText("Submissions").assertExists()

        onNodeWithText("Edit form").performClick()
        // The edit dialog's text field holds the current title once it has loaded.
        waitFor("the form") { onAllNodes(hasSetTextAction() and hasText("Contact us")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasText("Contact us")).performTextReplacement("Contact sales")
        onNodeWithText("Save changes").performClick()
        waitForText(held, substring = true)
        onNodeWithText("Cancel").performClick()

        onNodeWithText("Publish form").performClick()
        waitForText("Publish form?")
        onNodeWithText("Confirm").performClick()
        // Publishing is refused with its own message, not with held.
        waitForText("Cancel form changes before publishing or unpublishing it.")

        onNodeWithText("View submissions").performClick()
        waitForText("bo@acme.example")
        onNodeWithText("ann@acme.example").assertExists()
        // Auto-advance is on only for this scroll, so its animation runs to the end. Manual clock
        // control resumes on the line after.
        mainClock.autoAdvance = true
        // Scrolls the list that holds the actions heading to index 2, which brings Retry
        // notification on screen.
        onNode(hasScrollAction() and hasAnyDescendant(hasText("Form actions and submissions"))).performScrollToIndex(2)
        mainClock.autoAdvance = false
        onNodeWithText("Retry notification").performClick()
        waitForText("Retry notification?")
        // Matches the dialog's Retry button by exact text and a click action.
        onNode(hasText("Retry") and hasClickAction()).performClick()
        // The retry's refusal makes one held text on screen. The delete below must raise the count
        // to two.
        waitFor("the retry refusal") { onAllNodesWithText(held, substring = true).fetchSemanticsNodes().size == 1 }

        onNodeWithText("Delete form").performClick()
        waitForText("Delete this form?")
        // The first clickable Delete form is the screen's button and the second is the dialog's
        // confirm.
        onAllNodes(hasText("Delete form") and hasClickAction())[1].performClick()
        waitFor("the delete refusal") { onAllNodesWithText(held, substring = true).fetchSemanticsNodes().size == 2 }
        // The refusal leaves the delete dialog open.
        onNodeWithText("Delete this form?").assertExists()
    }
}
