/*
 * Drives the Lists screen: creating, renaming, pinning, replacing the filter of and deleting saved
 * company lists, each through a review prompt and a confirm. openLists stores lists for plain in
 * ws-plain through StandInServer.op, opens Lists from the drawer, waits for each name and returns
 * the ids in the order given. confirm expects the review prompt, confirms and waits for the
 * acknowledgement. The last three tests cover a write the server holds, a hold released only after
 * a fresh read, and a list changed by someone else between review and confirm.
 */
package ch.forwardslash.android.reports

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForNoText
import ch.forwardslash.android.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lists (SavedViewsScreen) as the legacy variant's shell shows it: each change is reviewed, then confirmed. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SavedViewsShellTest {
    /**
     * Filter JSON matching companies whose displayName contains "alpha"; it is passed to openLists
     * as a list's stored filter.
     */
    private val alpha = """{"and":[{"field":"displayName","op":"contains","value":"alpha"}]}"""

    /** Stores plain's company lists (name to filter JSON or "null"), opens Lists and waits for them. */
    private fun ComposeUiTest.openLists(vararg lists: Pair<String, String>): List<String> {
        val api = signedInApi()
        // Each op returns the new list's id, and !! fails the test if none comes back; the ids
        // follow the order of the pairs.
        val ids = lists.map { (name, filter) -> StandInServer.op("savedList", "ws-plain", "plain@app.example", name, "company", filter)!! }
        openFromDrawer(api, "Lists")
        lists.forEach { waitForText(it.first) }
        return ids
    }

    /**
     * The notice defaults to the generic acknowledgement; only deletion passes its own text.
     */
    private fun ComposeUiTest.confirm(action: String, notice: String = "List change acknowledged.") {
        waitForText("Confirm list $action?")
        press("Confirm")
        waitForText(notice)
    }

    @Test fun aListIsCreated() = runUiThreadComposeUiTest(1024, 768) {
        openLists("Key accounts" to "null", "Alpha firms" to alpha)
        press("New hand-picked list")
        field("Name").performTextInput("key accounts")
        // "key accounts" differs from the stored "Key accounts" only in case, and the screen
        // answers with the refresh prompt instead of the review.
        press("Save")
        waitForText("Refresh and review the current list before changing it.")
        // The name field is found by the text it now holds, cleared, and then refilled through its
        // "Name" label.
        field("key accounts").performTextClearance()
        field("Name").performTextInput("Prospects")
        press("Save")
        confirm("create")
        waitForText("Prospects")
    }

    @Test fun aListIsRenamed() = runUiThreadComposeUiTest(1024, 768) {
        openLists("Key accounts" to "null")
        press("Rename")
        field("Key accounts").performTextClearance()
        field("Name").performTextInput("Key clients")
        press("Save")
        confirm("rename")
        waitForText("Key clients")
    }

    @Test fun aListIsPinned() = runUiThreadComposeUiTest(1024, 768) {
        openLists("Key accounts" to "null")
        // The card line reads entity type, pin state and access, and pinning changes only the
        // middle part.
        waitForText("company · Not pinned · Can organize")
        press("Pin")
        confirm("pin")
        waitForText("company · Pinned · Can organize")
        waitForText("Unpin")
    }

    @Test fun aListsFilterIsReplaced() = runUiThreadComposeUiTest(1024, 768) {
        openLists("Alpha firms" to alpha)
        press("Edit filter")
        waitForText("Edit filter · Alpha firms")
        // The value field is found by the stored filter's "alpha", cleared, then refilled through
        // its "Value" label.
        field("alpha").performTextClearance()
        field("Value").performTextInput("beta")
        press("Preview")
        waitForText("Preview loaded.")
        press("Review")
        confirm("filter")
        // Reopening the editor shows "beta", which proves the new filter was stored.
        press("Edit filter")
        waitForText("beta")
    }

    @Test fun aListIsDeleted() = runUiThreadComposeUiTest(1024, 768) {
        // The newest list shows first.
        openLists("Key accounts" to "null", "Old leads" to "null")
        // "Old leads" is stored second, so it shows first and the Queue deletion pressed here is
        // its own.
        press("Queue deletion")
        confirm("delete", "List deletion acknowledged. The CRM records remain.")
        waitForNoText("Old leads")
        waitForText("Key accounts")
    }

    // Rules: a change still running on the server (409) stays held with its key and is sent again as it was;
    // a list changed by someone else after the review is not written.

    @Test fun aChangeStillRunningStaysHeldAndIsSentAgain() = runUiThreadComposeUiTest(1024, 768) {
        openLists("Key accounts" to "null")
        // The server holds the next saved-list write, so the confirm gets the still-processing
        // answer instead of an outcome.
        StandInServer.op("holdNextSavedList")
        press("Pin")
        waitForText("Confirm list pin?")
        press("Confirm")
        waitForText("The original list request is still being processed.")
        waitForText("Unconfirmed list pin")
        // Checking the exact outcome sends the held request again unchanged; now it completes and
        // the list shows as pinned.
        press("Check exact outcome")
        waitForText("List change acknowledged.")
        waitForText("company · Pinned · Can organize")
    }

    @Test fun aHeldChangeIsReleasedOnlyAfterAFreshReadAndThenUnblocksChanges() = runUiThreadComposeUiTest(1024, 768) {
        openLists("Key accounts" to "null")
        StandInServer.op("holdNextSavedList")
        press("Pin")
        press("Confirm")
        waitForText("Unconfirmed list pin")
        // Refreshing without changing first asks to release the local hold, and releasing it does
        // not claim any outcome for the pin.
        press("Refresh without changing")
        waitForText("Release local list hold?")
        press("Release hold")
        waitForText("Local list hold released. Its original outcome remains unconfirmed.")
        // The reload is the authoritative read the release requires; the held pin was never done.
        waitForText("company · Not pinned · Can organize")
        press("Pin")
        confirm("pin")
    }

    @Test fun aListChangedAfterTheReviewIsNotWritten() = runUiThreadComposeUiTest(1024, 768) {
        // Destructuring takes the single id that openLists returns.
        val (id) = openLists("Key accounts" to "null")
        press("Rename")
        field("Key accounts").performTextClearance()
        field("Name").performTextInput("Key clients")
        press("Save")
        waitForText("Confirm list rename?")
        // The list is renamed on the server after the review, so its version no longer matches the
        // reviewed one and the rename is refused without being sent.
        StandInServer.op("savedListRenamed", "ws-plain", id, "Top accounts")
        press("Confirm")
        waitForText("This list, its version or your access changed. The request was not sent. Refresh and review again.")
        waitForText("Top accounts")
        waitForNoText("Key clients")
    }
}
