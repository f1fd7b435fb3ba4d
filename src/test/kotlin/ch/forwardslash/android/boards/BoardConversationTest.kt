/*
 * Seeds a board with two tasks and drives NativeBoardConversationScreen to post a comment on the
 * second. The screen starts on task 1, and the test then checks both the refreshed thread count
 * and the API's stored comments for task 2. The screen gets a fresh NativeBoardConversationState
 * and two no-op callbacks.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.data.parseNativeBoardComments
import ch.forwardslash.android.data.parseNativeTaskBoard
import ch.forwardslash.android.ui.NativeBoardConversationScreen
import ch.forwardslash.android.ui.NativeBoardConversationState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardConversationTest {
    @Test fun commentsOnATask() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        api.task(id, "Book the venue")
        api.task(id, "Send invitations")
        show(manualClock = false) { NativeBoardConversationScreen(api, WS, id, NativeBoardConversationState(), {}, {}) }
        // The first task is selected before any click.
        waitForText("Discussion for task #1")
        click("#2 Send invitations")
        // Typing waits until the Comment field is enabled for the newly chosen task.
        waitForText("Comment", enabled = true)
        onNodeWithText("Comment").performTextInput("Guest list is final.")
        click("Pat Plain")
        click("Send")
        // The acknowledgement appears only after this last of the three taps.
        click("Submit comment")
        waitForText("The comment was acknowledged", substring = true)
        click("Refresh source and original request")
        // An exact match, so the whole count sentence must be equal.
        waitForText("Actual complete thread: 1 comments.")
        // publicId comes from the parsed board, and comments are then read for task 2.
        val publicId = parseNativeTaskBoard(api.getNativeTaskBoard(id), id)!!.publicId
        assertEquals(listOf("Guest list is final."), parseNativeBoardComments(api.getNativeBoardComments(publicId, 2))!!.map { it.body })
    }
}
