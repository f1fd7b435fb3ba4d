/*
 * Exercises the MCP connection screen and the native MCP channel calls of ForwardslashApi. The UI
 * tests sign in through openScreen and compose McpConnectionScreen with the shared
 * NativeMcpWorkflowState. They paste a key that StandInServer.op("issueKey") returns. The connect
 * and runTool helpers chain see, type and click in the order the screen needs. The last test skips
 * the UI and stages each change with captureNativeMcpChannel on a fresh contact read. It then
 * sends the change with executeNativeMcpChannel, checking which channel edits are refused before
 * anything is sent.
 */
package ch.forwardslash.android.settings

import ch.forwardslash.android.drawer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitFor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.ForwardslashApp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMcpIdentity
import ch.forwardslash.android.data.captureNativeMcpChannel
import ch.forwardslash.android.data.parseNativeMcpChannelReceipt
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.McpConnectionScreen
import ch.forwardslash.android.ui.NativeMcpWorkflowState
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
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
    /**
     * JUnit builds a new test instance for each test method, so this state never carries over
     * between tests. connect polls its fresh flag after verification.
     */
    private val state = NativeMcpWorkflowState()

    /**
     * Returns the api from openScreen, so tests can check afterwards whether a key was stored,
     * through hasMcpToken.
     */
    private fun ComposeUiTest.openMcp(email: String, password: String, workspaceId: String) =
        openScreen(email, password) { api -> McpConnectionScreen(api, workspaceId, state, {}) }

    /** Saves a key issued for workspaceId through the screen (once the keyless start has settled) and waits for its verification. */
    private fun ComposeUiTest.connect(email: String, workspaceId: String) {
        see(noKey)
        // The !! fails the test at once if the server issues no key for this account and
        // workspace.
        type("MCP token", StandInServer.op("issueKey", email, workspaceId)!!)
        click(verify)
        see("Workspace $workspaceId · MCP actor")
        see("7 tools")
        // The text checks alone do not prove the shared state has settled. Waiting for state.fresh
        // means runTool starts on a verified tool list.
        waitFor("the verified tools") { state.fresh }
    }

    /**
     * Creates a contact through the regular API, passing a random UUID as the fourth argument. It
     * returns the id read from data.contact.id, and the !! fails the test if the body is missing.
     */
    private fun ForwardslashApi.contact(email: String): String =
        createContact("Ada Lovelace", null, "Potential", UUID.randomUUID().toString(), email = email)
            .body!!.getJSONObject("data").getJSONObject("contact").getString("id")

    /** Opens the tool's editor, replaces its arguments and presses the editor's action. */
    private fun ComposeUiTest.runTool(tool: String, action: String, arguments: String, button: String) {
        see(tool)
        click(action)
        // The editor field is found as an editable node whose text is exactly {}. The wait covers
        // the editor appearing some time after the action click.
        waitFor("the editor") { onAllNodes(hasText("{}") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText("{}") and hasSetTextAction())[0].performTextReplacement(arguments)
        click(button)
    }

    @Test fun theDrawerOpensTheScreenAndAKeyIsSavedAndVerified() = settingsTest {
        val api = openScreen("plain@app.example", "plain-password-1") { api -> ForwardslashApp(api) }
        see("Today in Plain Workspace")
        drawer("MCP connection")
        see(noKey)
        type("MCP token", StandInServer.op("issueKey", "plain@app.example", "ws-plain")!!)
        see(verify)
        // Invokes the node's click action directly through semantics. Unlike click, this does not
        // require the node to be enabled.
        onAllNodes(hasText(verify) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        see("Workspace ws-plain · MCP actor")
        see("get_contact")
        assertTrue(api.hasMcpToken())
    }

    @Test fun aKeyOfAnotherWorkspaceIsRefusedAndNoKeyIsReported() = settingsTest {
        val api = openMcp("two@app.example", "two-password-1", "ws-alpha")
        see(noKey)
        // The key is issued for ws-beta, while the screen was opened for ws-alpha.
        type("MCP token", StandInServer.op("issueKey", "two@app.example", "ws-beta")!!)
        click(verify)
        see("This MCP key belongs to a different workspace.")
        // The refusal must leave no token saved.
        assertFalse(api.hasMcpToken())
    }

    @Test fun disconnectClearsTheSavedKey() = settingsTest {
        val api = openMcp("plain@app.example", "plain-password-1", "ws-plain")
        connect("plain@app.example", "ws-plain")
        click("Disconnect MCP token")
        // This confirms the removal in the dialog, whose button label is the German text as the
        // screen renders it.
        click("Token entfernen")
        // Completion is detected when the verified "MCP actor" line disappears, because no notice
        // text is shown.
        waitFor("the tool list to close") { onAllNodesWithText("MCP actor", substring = true).fetchSemanticsNodes().isEmpty() }
        assertFalse(api.hasMcpToken())
    }

    @Test fun aReadToolShowsTheContact() = settingsTest {
        val api = openMcp("plain@app.example", "plain-password-1", "ws-plain")
        val id = api.contact("ada@mail.example")
        connect("plain@app.example", "ws-plain")
        // The arguments carry the id of the created contact, so the read result must show that
        // contact's email.
        runTool("get_contact", "Read", """{"contact_id":"$id"}""", "Read now")
        see("ada@mail.example")
    }

    @Test fun aStagedEmailIsConfirmedAndAdded() = settingsTest {
        val api = openMcp("plain@app.example", "plain-password-1", "ws-plain")
        val id = api.contact("ada@mail.example")
        connect("plain@app.example", "ws-plain")
        runTool("add_contact_email", "Stage", """{"contact_id":"$id","email":"lovelace@mail.example"}""", "Review proposal")
        // last = true presses the dialog's confirm button, not the screen's own button with the
        // same text.
        click("Confirm proposed change", last = true)
        see("The original MCP channel change was acknowledged.")
        // The added address is checked through the regular contact API, independently of the MCP
        // client.
        assertTrue(api.contactDetail(id).body.toString().contains("lovelace@mail.example"))
        // The required read of the actual contact releases the change.
        click(verify)
        see("Workspace ws-plain · MCP actor")
        // Waits until no "is checking current" notice remains, meaning the required read has
        // finished.
        waitFor("the required read") { onAllNodesWithText("is checking current", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /** Reads the contact through the key, stages tool with arguments on that read, sends it confirmed and checks its receipt. */
    private fun ForwardslashApi.change(identity: NativeMcpIdentity, id: String, tool: String, arguments: String) {
        // readNativeMcpContact is given an always-true lambda, and its result becomes the read
        // that the staged command is based on.
        val command = captureNativeMcpChannel(identity, tool, arguments, readNativeMcpContact(identity, id) { true })
        // A null receipt fails the assertion, with the tool name as the message.
        assertNotNull(tool, parseNativeMcpChannelReceipt(executeNativeMcpChannel(command) { true }, command))
    }

    @Test fun channelToolsMovePrimaryAndRemoveOnlyWhenConfirmed() {
        val api = signedInApi()
        val id = api.contact("ada@mail.example")
        // The key is verified directly against ws-plain, with no screen involved.
        val identity = api.verifyMcpToken(StandInServer.op("issueKey", "plain@app.example", "ws-plain")!!, "ws-plain").identity
        api.change(identity, id, "add_contact_phone", """{"contact_id":"$id","raw":"+41 44 668 18 00"}""")
        api.change(identity, id, "add_contact_email", """{"contact_id":"$id","email":"lovelace@mail.example","type":"home"}""")
        val emails = { api.readNativeMcpContact(identity, id) { true }.emails }
        // emails() rereads the contact on every call. single fails if the value is absent or
        // appears twice.
        val ada = emails().single { it.value == "ada@mail.example" }.id
        val lovelace = emails().single { it.value == "lovelace@mail.example" }.id
        // Removing the primary while another email stays needs a replacement, and every removal needs confirm.
        assertThrows(IllegalArgumentException::class.java) {
            captureNativeMcpChannel(identity, "remove_contact_email", """{"contact_id":"$id","email_id":"$ada","confirm":true}""", api.readNativeMcpContact(identity, id) { true })
        }
        assertThrows(IllegalArgumentException::class.java) {
            captureNativeMcpChannel(identity, "remove_contact_email", """{"contact_id":"$id","email_id":"$lovelace"}""", api.readNativeMcpContact(identity, id) { true })
        }
        // Making the added address primary first is what lets the confirmed removal of the
        // original address pass the rule checked above.
        api.change(identity, id, "update_contact_email", """{"contact_id":"$id","email_id":"$lovelace","is_primary":true}""")
        api.change(identity, id, "remove_contact_email", """{"contact_id":"$id","email_id":"$ada","confirm":true}""")
        // single also checks that the earlier add created exactly one phone.
        val phone = api.readNativeMcpContact(identity, id) { true }.phones.single()
        api.change(identity, id, "update_contact_phone", """{"contact_id":"$id","phone_id":"${phone.id}","type":"work"}""")
        val after = api.readNativeMcpContact(identity, id) { true }
        // Only the added address remains, and it is now the primary.
        assertEquals(listOf("lovelace@mail.example" to true), after.emails.map { it.value to it.primary })
        assertEquals("work", after.phones.single().type)
        api.change(identity, id, "remove_contact_phone", """{"contact_id":"$id","phone_id":"${phone.id}","confirm":true}""")
        // The confirmed removal leaves the contact with no phones.
        assertEquals(0, api.readNativeMcpContact(identity, id) { true }.phones.size)
    }
}
