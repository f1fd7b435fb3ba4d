package ch.forwardslash.android.modules

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.drawer
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import ch.forwardslash.android.scrollTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.ModuleRecordDetailScreen
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.parseCrmModuleItems
import ch.forwardslash.android.server.StandInServer
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The ComposeUiTest receiver and its finders are experimental test API, so the opt-in is made once
 * for the class rather than on each test.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ModuleListTest {
    /**
     * Fifty-one agents are seeded, so they do not all show at once: Agent 51 is visible before
     * Load more is pressed, Agent 1 is reached only after it, and the button's disappearance marks
     * the end of the list.
     */
    @Test fun listsPagesAndOpensARecord() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        (1..51).forEach { seed("agents", """{"name":"Agent $it","status":"active","description":"Answers mail $it"}""") }
        openModule(api, "Agents")
        waitForText("Agent 51")
        scrollTo("Load more")
        onNodeWithText("Load more").performClick()
        waitForNoText("Load more")
        // Agent 1 can sit below the 1024×768 viewport once the second page is appended, so it is
        // scrolled into view before the click.
        scrollTo("Agent 1")
        onNodeWithText("Agent 1").performClick()
        // The description appears only in the opened record, so its text shows the detail was read
        // rather than the row still being displayed.
        waitForText("Answers mail 1")
        onNodeWithText("Description").assertExists()
        onNodeWithText("Back").performClick()
        // Agent 51 reappearing confirms that Back returned to the list.
        waitForText("Agent 51")
        // Integrations have no record read: the row is the detail.
        seed("integrations", """{"name":"Slack","status":"connected"}""")
        // The row is seeded after the shell is composed, and opening Integrations from the drawer
        // makes its list read the new row.
        drawer("Integrations")
        onNodeWithText("Slack").performClick()
        waitForText("Back")
        waitForText("connected")
        // The absent error text confirms that opening the row did not attempt a record read that
        // failed.
        onNodeWithText("This record could not be opened.").assertDoesNotExist()
    }

    /**
     * Starting from an empty list, each campaign goes through the dialog: Create stays disabled
     * until a name is typed, and the Campaign name label vanishing confirms the dialog closed
     * before the new row is awaited.
     */
    @Test fun createsAndEditsCampaigns() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        openModule(api, "Campaigns")
        waitForText("No campaigns yet")
        for (name in listOf("Spring launch", "Autumn offer")) {
            onNodeWithText("New campaign").performClick()
            onNodeWithText("Create").assertIsNotEnabled()
            // onNode fails on more than one match, so the dialog must expose exactly one editable
            // field at this point.
            onNode(hasSetTextAction()).performTextInput(name)
            onNodeWithText("Create").performClick()
            waitForNoText("Campaign name")
            waitForText(name)
        }
        onNodeWithText("Spring launch").assertExists()
        onNodeWithText("Autumn offer").performClick()
        waitForText("Edit details")
        onNodeWithText("Edit details").performClick()
        // Both fields are text inputs, so each is found by its editable action combined with its
        // current text or label.
        onNode(hasSetTextAction() and hasText("Autumn offer")).performTextReplacement("Autumn offer 2")
        onNode(hasSetTextAction() and hasText("Category")).performTextInput("Retention")
        // The sender control carries its current value, None, in its label; pressing it opens the
        // menu of sender choices.
        onNodeWithText("Default sender: None").performClick()
        // The menu opens over the dialog: its item is pressed through its click action.
        waitForText("Own sender")
        onNode(hasText("Own sender") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        onNodeWithText("Save").performClick()
        waitForNoText("Edit campaign metadata")
        waitForText("Autumn offer 2")
        // The renamed campaign must be the single match in the server's list, and its
        // senderDefault field holds own_sender, the stored form of the Own sender choice.
        assertEquals("own_sender", parseCrmModuleItems(api.listModule("Campaigns").body).single { it.title == "Autumn offer 2" }.fields["senderDefault"])
    }

    @Test fun createsAndArchivesProjects() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        openModule(api, "Projects")
        waitForText("No projects yet")
        onNodeWithText("New project").performClick()
        // 301 characters is one over the 300-character limit the error states, so Create is
        // refused and the message shows; Cancel then closes the dialog before the two valid
        // projects are created.
        onNode(hasSetTextAction()).performTextInput("x".repeat(301))
        onNodeWithText("Create").performClick()
        waitForText("Enter a project name of 1 to 300 characters.")
        onNodeWithText("Cancel").performClick()
        waitForNoText("Project name")
        for (name in listOf("Website relaunch", "Office move")) {
            onNodeWithText("New project").performClick()
            waitForText("Project name")
            onNode(hasSetTextAction()).performTextInput(name)
            onNodeWithText("Create").performClick()
            waitForNoText("Project name")
            waitForText(name)
        }
        onNodeWithText("Website relaunch").performClick()
        // The button waits for the record's read.
        waitFor("Archive…") { onAllNodes(hasText("Archive…") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Archive…").performClick()
        waitForText("Archive this project?")
        onNodeWithText("Archive project").performClick()
        waitForNoText("Archive this project?")
        // Office move still showing confirms that the list returned after archiving and kept the
        // other project.
        waitForText("Office move")
        // The archived project stays in the server's list and is marked by its archived field,
        // held as the string true.
        val archived = parseCrmModuleItems(api.listModule("Projects").body).single { it.title == "Website relaunch" }
        assertEquals("true", archived.fields["archived"])
        // A stale version is refused (409).
        assertEquals(409, api.archiveProject(archived.id, 7, UUID.randomUUID().toString()).status)
    }

    /**
     * A page created directly on the server for ws-plain must appear once Pages is opened from the
     * drawer.
     */
    @Test fun drawerOpensPages() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        StandInServer.op("page", "ws-plain", "Spring landing page")
        openModule(api, "Pages")
        waitForText("Spring landing page")
    }

    /** A deal's row (opened from the inbox) deletes it; a meeting's row opens its notes and controls. */
    @Test fun dealDetailDeletesAndMeetingDetailOpensItsControls() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // The op helper answers the new record's id; the !! fails the test at once if nothing was
        // created.
        val deal = StandInServer.op("dealsRecord", "ws-plain", "opportunities", """{"name":"Big deal","deletedAt":null}""")!!
        // The meeting starts 3,600 s (one hour) from now and ends 7,200 s (two hours) from now,
        // both sent as ISO-8601 instants.
        val meeting = StandInServer.op("dealsMeeting", "ws-plain", "usr-plain", "Pricing call",
            Instant.now().plusSeconds(3_600).toString(), Instant.now().plusSeconds(7_200).toString())!!
        // Set only by the screen's onBack, which the delete is expected to call.
        var back = false
        // Held in Compose state, so reassigning it later recomposes the same detail screen with
        // another record instead of composing a new one.
        val record = androidx.compose.runtime.mutableStateOf(Triple("Pipeline", deal, "Big deal"))
        show {
            val (module, id, title) = record.value
            ModuleRecordDetailScreen(api, "ws-plain", module, CrmModuleItem(id, title, ""), onSessionExpired = {}, onBack = { back = true })
        }
        waitForText("Open deal")
        onNodeWithText("Delete").performClick()
        // Polls until the flag flips, which happens only when onBack runs after the delete.
        waitFor("the return") { back }
        // A 404 from the server confirms the deal was actually deleted and not just hidden.
        assertEquals(404, api.getNativeOpportunity(deal).status)
        // Swapping the state recomposes the detail screen with the Meetings module, the meeting's
        // id and its title.
        record.value = Triple("Meetings", meeting, "Pricing call")
        waitForText("Open meeting")
        onNodeWithText("Open meeting").performClick()
        waitForText("Meeting: Pricing call")
        // back is still true from the deal's delete, since nothing resets it while the meeting is
        // opened.
        assertTrue(back)
    }
}
