package ch.forwardslash.android.pages

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.start.onAndroidMainThread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @Test fun listsPagesAndOpensOne() = onAndroidMainThread { runComposeUiTest {
        val api = signedInApi()
        page("Spring offer")
        page("Webinar")
        showPages(api)
        waitForText("Spring offer")
        waitForText("Webinar")
        click("Edit page", 1)
        waitForText("Draft · 1 sections")
        waitForText("Spring offer")
        waitForText("1. Hero")
    } }

    @Test fun createsAPageAfterReview() = onAndroidMainThread { runComposeUiTest {
        val api = signedInApi()
        showPages(api)
        waitForText("There are no pages in this workspace.")
        click("New page")
        // A blank title leaves Create disabled.
        onNodeWithText("Create").assertIsNotEnabled()
        onNodeWithText("Title").performTextInput("Autumn launch")
        click("Create")
        waitForText("Create the page \"Autumn launch\" as a draft?")
        click("Confirm")
        waitForText("Draft · 1 sections")
        waitForText("Autumn launch")
    } }

    @Test fun publishesRenamesAndDuplicatesAPage() = onAndroidMainThread { runComposeUiTest {
        val api = signedInApi()
        val id = page("Spring offer")
        showPages(api, id)
        click("Publish Page")
        click("Confirm")
        waitForText("Published · 1 sections")
        waitForText("Page published.")
        click("Unpublish Page")
        click("Confirm")
        waitForText("Page returned to draft.")
        click("Rename")
        waitForText("Rename page")
        onAllNodes(hasSetTextAction())[0].performTextClearance()
        onAllNodes(hasSetTextAction())[0].performTextInput("Summer offer")
        click("Review")
        click("Confirm")
        waitForText("Summer offer")
        click("Duplicate")
        click("Confirm")
        waitForText("Summer offer (copy)")
    } }
}
