/*
 * Tests the Lists screen's order panel. Two pinned company lists are saved through the API, and
 * the screen is opened from the drawer, where a move is reviewed and then confirmed. The first
 * test reads the list labels from the API before and after and expects them reversed. The second
 * lands a competing order change through the same API between review and confirm, and expects the
 * confirm to leave the server order exactly as that change left it.
 */
package ch.forwardslash.android.reports

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.captureSavedListOrder
import ch.forwardslash.android.data.moveSavedListOrder
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.savedViewMemberId
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForText
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reordering lists through the Lists screen's order panel, as the legacy variant's shell shows it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SavedListOrderShellTest {
    /**
     * Parses the saved lists for ws-plain and fails if parsing gives null.
     */
    private fun ForwardslashApi.lists() = requireNotNull(parseSavedViewDefinitions(listReportSavedLists(), "ws-plain"))

    private fun ComposeUiTest.openLists(): ForwardslashApi {
        val api = signedInApi()
        listOf("First list", "Second list").forEach { name ->
            val list = JSONObject().put("name", name).put("entity", "company").put("filter", JSONObject.NULL).put("pinned", true)
            check(api.saveReportAsList(list, UUID.randomUUID().toString()).isSuccess)
        }
        openFromDrawer(api, "Lists")
        waitForText("First list")
        return api
    }

    @Test fun twoListsAreReorderedAfterReview() = runUiThreadComposeUiTest(1024, 768) {
        val api = openLists()
        // With two lists, moving the first one down swaps them, so the confirmed order is the old
        // one reversed.
        val before = api.lists().map { it.label }
        press("Move down")
        press("Review original order")
        waitForText("Confirm list move")
        press("Confirm list order")
        waitForText("List-order request acknowledged. Read current definitions before another change.")
        assertEquals(before.reversed(), api.lists().map { it.label })
    }

    @Test fun aReviewedMoveIsNotSentOnceAnotherChangeLanded() = runUiThreadComposeUiTest(1024, 768) {
        val api = openLists()
        press("Move down")
        press("Review original order")
        waitForText("Confirm list move")
        // Another editor moves the same list first: the versions the review holds are stale.
        val rows = api.lists()
        val actor = requireNotNull(savedViewMemberId(api.currentUser(), "ws-plain"))
        // The competing move is built from the current user's member id, freshly read rows, and an
        // order with the first row moved to index 1; moveSavedListOrder must give a non-null order
        // for it.
        check(api.executeSavedListOrder(captureSavedListOrder("ws-plain", actor, rows, moveSavedListOrder(rows, rows[0].id, 1)!!)).isSuccess)
        val moved = api.lists().map { it.label }
        // The send re-reads the lists, finds other versions and sends nothing; the screen reads
        // them again, and the retained review no longer matches them.
        press("Confirm list order")
        settle()
        // The server order still equals what the competing move produced, so the confirm sent
        // nothing.
        assertEquals(moved, api.lists().map { it.label })
        press("Review original order")
        waitForText("Refresh the complete list before reviewing the captured order. Discard this review if the original definitions changed.")
    }
}
