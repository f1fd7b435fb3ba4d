/*
 * Tests the calls screens against a signed-in API. It covers listing, searching and filtering
 * calls, logging a call through review and confirm, logging one in the shell's Log call dialog
 * with a platform date picker, and editing an outcome and note. It also makes direct API checks
 * for a stale edit and a missing call. The calls() host keeps the open call's id in local state:
 * onOpenCall shows that call's detail, and onBack, supplied only while a detail is open, returns
 * to the list. Calls are seeded with call(), which returns the id read from data.call.id.
 */
package ch.forwardslash.android.deals

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.CrmShellDealsContent
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.parseNativeCallDetail
import ch.forwardslash.android.start.onAndroidMainThread
import ch.forwardslash.android.ui.NativeCallState
import ch.forwardslash.android.ui.NativeCallsScreen
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Seeds a call log with the given number, direction and outcome, and a duration of 90 seconds.
     * That 90 is the value the detail's Duration line is checked for later.
     */
    private fun ForwardslashApi.call(to: String, direction: String, outcome: String): String =
        createCallLog(direction, to, null, null, null, outcome, 90, null, UUID.randomUUID().toString())
            .body!!.getJSONObject("data").getJSONObject("call").getString("id")

    /** The calls screen as the shell shows it: the list, and one call's detail with Back. */
    private fun ComposeUiTest.calls(api: ForwardslashApi) = show {
        val state = remember { NativeCallState() }
        // A null id shows the list, and a non-null id shows that call's detail.
        var id by remember { mutableStateOf<String?>(null) }
        NativeCallsScreen(api, "ws-plain", state, onSessionExpired = {}, id = id,
            onBack = if (id == null) null else ({ id = null }), onOpenCall = { id = it })
    }

    @Test fun listsSearchesFiltersAndViewsCalls() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        api.call("+41 44 000 00 01", "out", "answered")
        api.call("+41 44 000 00 02", "in", "voicemail")
        calls(api)
        waitForText("+41 44 000 00 02")
        waitForText("+41 44 000 00 01")
        // The search "00 01" leaves only the first number. Replacing the text with an empty string
        // then clears the search, with the field matched by the text it now holds.
        field("Search").performTextInput("00 01")
        waitForNoText("+41 44 000 00 02")
        field("00 01").performTextReplacement("")
        // Inbound keeps only the "in" call, so the single Open button opens the voicemail call's
        // detail.
        press("Inbound")
        waitForNoText("+41 44 000 00 01")
        press("Open")
        waitForText("Outcome: voicemail", substring = true)
        waitForText("Duration: 90 seconds", substring = true)
    }

    @Test fun logsACallAfterReview() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        calls(api)
        press("New call")
        // The value 12.5 is refused as not whole, and the replacement 45 is accepted.
        field("Duration seconds — optional").performTextInput("12.5")
        waitForText("Enter a whole duration in seconds.")
        field("12.5").performTextReplacement("45")
        field("To number — required").performTextInput("+41 44 555 00 00")
        press("Review request")
        press("Confirm")
        waitForText("Manual call log acknowledged. This does not place or record a call.")
        waitForText("+41 44 555 00 00")
    }

    // The shell's Log call: CallLogDialog saves once a start is chosen, and the list reloads.
    @Test fun logsACallInTheCallLogDialog() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // The deals content for the Calls entry is placed inside a Column, as the shell lays it
        // out. The other arguments are a no-op callback, a state holding null and a lambda that
        // ignores both of its arguments.
        show { Column { CrmShellDealsContent(api, "ws-plain", "Calls", {}, mutableStateOf(null)) { _, _ -> } } } // the shell's column
        press("Log call")
        press("Direction: Choose")
        press("Inbound call")
        field("To number").performTextInput("+41 44 777 00 00")
        settle()
        // performSemanticsAction fires the click through semantics rather than through a touch at
        // the node's position.
        onNode(hasText("Choose date") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick) // below the dialog's fold
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        press("Save call")
        // The dialog counts as closed once Save call is gone, and the reloaded list must then show
        // the new number.
        waitForNoText("Save call")
        waitForText("+41 44 777 00 00")
    } }

    @Test fun editsACallsOutcomeAndNote() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // The seeded outcome "no answer" is also the text by which the outcome field is found
        // during the edit.
        api.call("+41 44 000 00 01", "out", "no answer")
        calls(api)
        press("Open")
        press("Edit")
        field("no answer").performTextReplacement("answered")
        field("Note").performTextInput("Wants a quote")
        press("Review")
        press("Confirm")
        waitForText("Call note and outcome changes acknowledged.")
        waitForText("Outcome: answered", substring = true)
        waitForText("Wants a quote")
    }

    @Test fun anEditOfAnOlderVersionIsRefusedAndAnAbsentCallIsNotFound() {
        val api = signedInApi()
        val id = api.call("+41 44 000 00 01", "out", "answered")
        val original = parseNativeCallDetail(api.getNativeCall(id), id)!!
        // This edit is built from the fetched detail, with version 1 and a first note, and is
        // expected to answer 200.
        val first = NativeCallCommand("edit", "ws-plain", "usr-plain", original, JSONObject().put("version", 1).put("note", "First").toString())
        assertEquals(200, api.executeNativeCall(first).status)
        // The same command is sent again with a new key, version 1 and another note. The call is
        // expected to answer 409, because version 1 is now older than the stored call.
        val stale = first.copy(payload = JSONObject().put("version", 1).put("note", "Second").toString(), key = UUID.randomUUID().toString())
        assertEquals(409, api.executeNativeCall(stale).status)
        // An id that was never created answers 404.
        assertEquals(404, api.getNativeCall("cal_absent").status)
    }
}
