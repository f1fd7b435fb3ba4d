package ch.forwardslash.android.modules

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.data.parseCrmModuleItems
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ModuleListTest {
    @Test fun listsPagesAndOpensARecord() = runComposeUiTest {
        val api = signedInApi()
        (1..51).forEach { seed("agents", """{"name":"Agent $it","status":"active","description":"Answers mail $it"}""") }
        openModule(api, "Agents")
        waitForText("Agent 51")
        scrollTo("Load more")
        onNodeWithText("Load more").performClick()
        waitForNoText("Load more")
        scrollTo("Agent 1")
        onNodeWithText("Agent 1").performClick()
        waitForText("Answers mail 1")
        onNodeWithText("Description").assertExists()
        onNodeWithText("Back").performClick()
        waitForText("Agent 51")
    }

    @Test fun createsAndEditsCampaigns() = runComposeUiTest {
        val api = signedInApi()
        openModule(api, "Campaigns")
        waitForText("No campaigns yet")
        for (name in listOf("Spring launch", "Autumn offer")) {
            onNodeWithText("New campaign").performClick()
            onNodeWithText("Create").assertIsNotEnabled()
            onNode(hasSetTextAction()).performTextInput(name)
            onNodeWithText("Create").performClick()
            waitForNoText("Campaign name")
            waitForText(name)
        }
        onNodeWithText("Spring launch").assertExists()
        onNodeWithText("Autumn offer").performClick()
        waitForText("Edit details")
        onNodeWithText("Edit details").performClick()
        onNode(hasSetTextAction() and hasText("Autumn offer")).performTextReplacement("Autumn offer 2")
        onNode(hasSetTextAction() and hasText("Category")).performTextInput("Retention")
        onNodeWithText("Save").performClick()
        waitForNoText("Edit campaign metadata")
        waitForText("Autumn offer 2")
    }

    @Test fun createsAndArchivesProjects() = runComposeUiTest {
        val api = signedInApi()
        openModule(api, "Projects")
        waitForText("No projects yet")
        for (name in listOf("Website relaunch", "Office move")) {
            onNodeWithText("New project").performClick()
            waitForText("Project name")
            onNode(hasSetTextAction()).performTextInput(name)
            onNodeWithText("Create").performClick()
            waitForNoText("Project name")
            waitForText(name)
        }
        onNodeWithText("Website relaunch").performClick()
        waitForText("Archive…")
        onNodeWithText("Archive…").performClick()
        waitForText("Archive this project?")
        onNodeWithText("Archive project").performClick()
        waitForText("Office move")
        waitForNoText("Website relaunch")
        // A stale version is refused (409) and changes nothing.
        val id = parseCrmModuleItems(api.listModule("Projects").body).single().id
        assertEquals(409, api.archiveProject(id, 7, UUID.randomUUID().toString()).status)
    }
}
