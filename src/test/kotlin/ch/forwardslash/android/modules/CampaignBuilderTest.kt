/*
 * Drives the campaign builder from the Campaigns module as a signed-in user. Two contacts are
 * seeded and their ids typed in as the audience. The draft is saved through review then confirm,
 * refreshed to version 2, and then used to generate and read back drafts. Every button is pressed
 * through its semantics click action by the local click helper, and each step waits for the text
 * the previous one leads to. The test ends by checking through the API that the campaign's
 * preflight counts both recipients.
 */
package ch.forwardslash.android.modules

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Builder save (review, then confirm), draft generation for the saved audience, then its preflight. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CampaignBuilderTest {
    /**
     * Seeds an unarchived contact with one primary email and returns its id, which the audience
     * field takes as input.
     */
    private fun contact(name: String, email: String) =
        seed("contacts", """{"name":"$name","archivedAt":null,"emails":[{"email":"$email","isPrimary":true}]}""")

    /**
     * The builder stacks dialogs (review, discard, drafts) over its own. Compose Desktop hands a
     * pointer click on an upper dialog to the lower ones as an outside click, which Android does not,
     * so buttons here are pressed through their click action.
     */
    private fun ComposeUiTest.click(text: String) {
        // The wait accepts any number of matches, but onNode below fails unless exactly one
        // clickable node has the text. Labels pressed here must therefore be unique among
        // clickable nodes.
        waitFor(text) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun savesTheAudienceAndGeneratesDrafts() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val ann = contact("Ann", "ann@acme.example")
        val bo = contact("Bo", "bo@acme.example")
        api.createCampaign("Spring launch", UUID.randomUUID().toString())
        openModule(api, "Campaigns")
        click("Spring launch")
        click("Edit audience and canvas")
        // The builder opens on version 1 of the saved draft. After the save and refresh, it must
        // read version 2.
        waitForText("Saved draft v1", substring = true)
        // The two contact ids, separated by a comma, form the audience.
        onNode(hasSetTextAction() and hasText("Recipients or list ID")).performTextInput("$ann, $bo")
        onNode(hasSetTextAction() and hasText("Email subject")).performTextInput("Spring is here")
        click("Sender: avery")
        // The sender button shows its current value. Picking rowan changes it, and the drafts
        // panel is checked for that sender further down.
        click("rowan")
        click("Prepare draft save")
        waitForText("Review draft save")
        click("Save reviewed draft")
        waitForText("Draft save acknowledged", substring = true)
        click("Refresh saved draft")
        waitForText("Saved draft v2", substring = true)
        click("Open previewed changes")
        waitForText("Subject: Spring is here")
        // The panel's line, not the builder's sender button under it.
        waitFor("the drafts' sender") { onAllNodes(hasText("Sender: rowan") and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("Preview recipients")
        waitForText("2 recipients", substring = true)
        click("Prepare")
        waitForText("Review draft generation")
        click("Generate reviewed drafts")
        waitForText("2 draft creation acknowledged", substring = true)
        click("Read current drafts")
        waitForText("ann@acme.example: Spring is here")
        onNode(hasText("bo@acme.example: Spring is here")).assertExists()
        // Takes the first item of the Campaigns list, the only campaign this test creates, and
        // reads page 0 of its preflight.
        val preflight = api.getCampaignPreflight(api.listModule("Campaigns").body!!.getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("id"), 0)
        assertEquals(2, preflight.body!!.getJSONObject("data").getInt("total"))
    }
}
