package ch.forwardslash.android.settings

import ch.forwardslash.android.waitFor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.ForwardslashApp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.McpConnectionScreen
import ch.forwardslash.android.ui.NativeMcpWorkflowState
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MCP connection: key save and verify, clear, a read tool and a confirmed contact-channel change. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class McpConnectionTest {
    private val verify = "Verify current workspace and tools"
    private val noKey = "Connect an MCP key for this environment."
    private val state = NativeMcpWorkflowState()

    private fun ComposeUiTest.openMcp(email: String, password: String, workspaceId: String) =
        openScreen(email, password) { api -> McpConnectionScreen(api, workspaceId, state, {}) }

    /** Saves a key issued for workspaceId through the screen (once the keyless start has settled) and waits for its verification. */
    private fun ComposeUiTest.connect(email: String, workspaceId: String) {
        see(noKey)
        type("MCP token", StandInServer.op("issueKey", email, workspaceId)!!)
        click(verify)
        see("Workspace $workspaceId · MCP actor")
        see("2 tools")
        waitFor("the verified tools") { state.fresh }
    }

    private fun ForwardslashApi.contact(email: String): String =
        createContact("Ada Lovelace", null, "Potential", UUID.randomUUID().toString(), email = email)
            .body!!.getJSONObject("data").getJSONObject("contact").getString("id")

    /** Opens the tool's editor, replaces its arguments and presses the editor's action. */
    private fun ComposeUiTest.runTool(tool: String, action: String, arguments: String, button: String) {
        see(tool)
        click(action)
        waitFor("the editor") { onAllNodes(hasText("{}") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText("{}") and hasSetTextAction())[0].performTextReplacement(arguments)
        click(button)
    }

    @Test fun theDrawerOpensTheScreenAndAKeyIsSavedAndVerified() = settingsTest {
        val api = openScreen("plain@app.example", "plain-password-1") { api -> ForwardslashApp(api) }
        see("Today in Plain Workspace")
        mainClock.autoAdvance = true // the drawer slides in and out
        onNodeWithContentDescription("Menu").performClick()
        onNodeWithText("MCP connection").performScrollTo().performClick()
        mainClock.autoAdvance = false
        waitFor("the drawer to close") { onAllNodesWithText("Sign out").fetchSemanticsNodes().all { it.boundsInRoot.right <= 0f } }
        see(noKey)
        type("MCP token", StandInServer.op("issueKey", "plain@app.example", "ws-plain")!!)
        see(verify)
        onAllNodes(hasText(verify) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        see("Workspace ws-plain · MCP actor")
        see("get_contact")
        assertTrue(api.hasMcpToken())
    }

    @Test fun aKeyOfAnotherWorkspaceIsRefusedAndNoKeyIsReported() = settingsTest {
        val api = openMcp("two@app.example", "two-password-1", "ws-alpha")
        see(noKey)
        type("MCP token", StandInServer.op("issueKey", "two@app.example", "ws-beta")!!)
        click(verify)
        see("This MCP key belongs to a different workspace.")
        assertFalse(api.hasMcpToken())
    }

    @Test fun disconnectClearsTheSavedKey() = settingsTest {
        val api = openMcp("plain@app.example", "plain-password-1", "ws-plain")
        connect("plain@app.example", "ws-plain")
        click("Disconnect MCP token")
        click("Token entfernen")
        waitFor("the tool list to close") { onAllNodesWithText("MCP actor", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(api.hasMcpToken())
    }

    @Test fun aReadToolShowsTheContact() = settingsTest {
        val api = openMcp("plain@app.example", "plain-password-1", "ws-plain")
        val id = api.contact("ada@mail.example")
        connect("plain@app.example", "ws-plain")
        runTool("get_contact", "Read", """{"contact_id":"$id"}""", "Read now")
        see("ada@mail.example")
    }

    @Test fun aStagedEmailIsConfirmedAndAdded() = settingsTest {
        val api = openMcp("plain@app.example", "plain-password-1", "ws-plain")
        val id = api.contact("ada@mail.example")
        connect("plain@app.example", "ws-plain")
        runTool("add_contact_email", "Stage", """{"contact_id":"$id","email":"lovelace@mail.example"}""", "Review proposal")
        click("Confirm proposed change", last = true)
        see("The original MCP channel change was acknowledged.")
        assertTrue(api.contactDetail(id).body.toString().contains("lovelace@mail.example"))
        // The required read of the actual contact releases the change.
        click(verify)
        see("Workspace ws-plain · MCP actor")
        waitFor("the required read") { onAllNodesWithText("is checking current", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
