/*
 * Drives the board sharing and CSV screens under Robolectric against the API from signedInApi, and
 * checks each step both on screen and through direct API reads. Each test seeds a board with the
 * support helpers board and task, then shows one screen with manualClock off. It then walks the
 * screen's stage, confirm and reread buttons through the boards-package click, which waits for the
 * layout to settle before clicking. The CSV test answers the screen's file pickers by handing
 * results straight to the activity's shadow, so no real picker runs.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.data.parseNativeBoardShares
import ch.forwardslash.android.ui.NativeBoardCsvScreen
import ch.forwardslash.android.ui.NativeBoardCsvState
import ch.forwardslash.android.ui.NativeBoardSharesScreen
import ch.forwardslash.android.ui.NativeBoardSharesState
import android.app.Activity
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardSharingTest {
    @Test fun sharesByEmailAndRevokes() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        show(manualClock = false) { NativeBoardSharesScreen(api, WS, id, NativeBoardSharesState(), {}, {}) }
        waitForText("No shares")
        // The address is typed in mixed case, but both the screen and the parsed share are
        // expected in lower case, so the test also pins the lower-casing of the entered email.
        onNodeWithText("Email").performTextInput("Guest@Example.org")
        click("Stage reviewed email share")
        click("Confirm")
        waitForText("The mail driver accepted sending the invitation", substring = true)
        click("Read actual Board")
        waitForText("guest@example.org")
        click("Stage reviewed revoke")
        click("Confirm")
        waitForText("Revocation acknowledged", substring = true)
        click("Read actual Board")
        // The address is still expected after revocation because a revoked share stays listed with
        // revokedAt set, as the assertions below confirm.
        waitForText("guest@example.org")
        // single() fails unless exactly one share exists, so revoking must not add a second entry;
        // the !! fails the test if the response cannot be parsed.
        val share = parseNativeBoardShares(api.getNativeBoardShares(id))!!.single()
        assertEquals("guest@example.org", share.email)
        assertNotNull(share.revokedAt)
    }

    @Test fun exportsAndImportsCsv() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        api.task(id, "Book the venue")
        val activity = show(manualClock = false) { NativeBoardCsvScreen(api, WS, id, NativeBoardCsvState(), {}, {}) }
        waitForText("1 current tasks.")
        // Each file step is followed by a read of the board, without "Read board" being pressed.
        fun choose(button: String, uri: Uri) {
            click(button)
            waitForIdle()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Two rounds show that verifying and saving can be repeated on the same screen, each time
        // into a fresh temp file.
        repeat(2) {
            click("Verify and export CSV")
            waitForText("CSV verified against complete board reads", substring = true)
            val saved = File.createTempFile("board", ".csv")
            choose("Save captured snapshot", Uri.fromFile(saved))
            waitForText("Verified CSV snapshot saved.")
            assertTrue(saved.readText().contains("Book the venue"))
        }
        // An unreadable file's refusal stays on screen while the board is read again.
        choose("Choose CSV", Uri.parse("content://boards.test/missing.csv"))
        waitForText("Choose CSV", enabled = true)
        waitForText("The selected CSV could not be opened. It was not uploaded.")
        val file = Uri.parse("content://boards.test/import.csv")
        // Registering a stream makes this URI openable, unlike missing.csv above; the content is a
        // "text" header plus two rows, which the screen reports as 2 rows.
        shadowOf(activity.contentResolver).registerInputStream(file, "text\nSend invitations\nOrder catering\n".byteInputStream())
        choose("Choose CSV", file)
        waitForText("Selected CSV: 2 rows", substring = true)
        click("Stage import")
        click("Send import")
        waitForText("Import acknowledged: 2 processed rows", substring = true)
        // The imported rows are expected after the existing task, in file order.
        assertEquals(listOf("Book the venue", "Send invitations", "Order catering"), api.tasks(id).map { it.text })
    }
}
