/*
 * Drives NativeBoardLifecycleScreen through a rename, a privacy change, a link-permission change
 * and archiving. Each change is confirmed, acknowledged and reread before the next one starts. The
 * final board state is then checked through the API, with title, privacy, permission and archive
 * time all as the UI left them.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.data.parseNativeTaskBoard
import ch.forwardslash.android.ui.NativeBoardLifecycleScreen
import ch.forwardslash.android.ui.NativeBoardLifecycleState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardLifecycleTest {
    @Test fun renamesChangesPrivacyAndPermissionAndArchives() = boardsTest {
        val api = signedInApi()
        val id = api.board("Launch plan")
        show(manualClock = false) { NativeBoardLifecycleScreen(api, WS, id, NativeBoardLifecycleState(), {}, {}, onOpenFields = {}) }
        waitForText("Rename")
        click("Rename")
        // onNode requires exactly one editable field. Replacement overwrites the old title instead
        // of appending to it.
        onNode(hasSetTextAction()).performTextReplacement("Launch plan 2027")
        click("Save")
        // Every change needs Confirm, waits for the acknowledgement, then rereads the board so the
        // next button reflects the new state.
        fun confirmAndReread() {
            click("Confirm")
            waitForText("The Board change was acknowledged", substring = true)
            click("Reread original")
        }
        confirmAndReread()
        waitForText("Launch plan 2027")
        click("Make public")
        confirmAndReread()
        // The button flips to the opposite action, which shows that the privacy changed.
        waitForText("Make private")
        click("Let link visitors edit")
        confirmAndReread()
        waitForText("Make link view-only")
        click("Archive")
        confirmAndReread()
        waitForText("Restore")
        val board = parseNativeTaskBoard(api.getNativeTaskBoard(id), id)!!
        // Each UI change should show up in the parsed board: the new title, "public" and "rw".
        assertEquals(listOf("Launch plan 2027", "public", "rw"), listOf(board.title, board.privacy, board.permission))
        assertNotNull(board.archivedAt)
    }
}
