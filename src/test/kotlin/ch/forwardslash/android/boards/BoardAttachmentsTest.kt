/*
 * Seeds a board with one task and two files, using signedInApi and StandInServer.op. It then
 * drives CrmShellBoardsContent to list the files and remove one, and checks through the API that
 * only the other file remains. The clock runs by itself, and waitForText polls for each change
 * that depends on the server.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.CrmShellBoardsContent
import ch.forwardslash.android.data.parseNativeBoardAttachments
import ch.forwardslash.android.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardAttachmentsTest {
    @Test fun listsAndRemovesATaskFileFromTheShell() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        api.task(id, "Book the venue")
        // The list's publicId, read from the raw data.list JSON, keys both the seeded files and
        // the later read, rather than the board id.
        val publicId = api.getNativeTaskBoard(id).body!!.getJSONObject("data").getJSONObject("list").getString("publicId")
        // The "1" here matches the 1 passed to getNativeBoardAttachments below.
        StandInServer.op("boardAttachment", WS, publicId, "1", "venue.pdf", "application/pdf", "quote")
        StandInServer.op("boardAttachment", WS, publicId, "1", "floor.png", "image/png", "plan")
        show(manualClock = false) { CrmShellBoardsContent(api, WS, onSessionExpired = {}) }
        click("Launch plan")
        click("Attachments")
        waitForText("venue.pdf")
        waitForText("floor.png")
        // Remove the first card's file (venue.pdf) after its review.
        click("Remove")
        // Removing takes two taps, and the acknowledgement appears only after the confirming one.
        click("Confirm remove")
        waitForText("Deletion acknowledged", substring = true)
        // Rereads the files and waits for the verified wording.
        click("Read files again")
        waitForText("Acknowledged deletion verified", substring = true)
        // The !! fails the test if the reply cannot be parsed.
        val files = parseNativeBoardAttachments(api.getNativeBoardAttachments(publicId, 1) { true })!!
        assertEquals(listOf("floor.png"), files.map { it.filename })
        click("Surface files")
        // Leaving the review brings back the Attachments view.
        waitForText("Attachments")
    }
}
