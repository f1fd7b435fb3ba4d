/*
 * Tests the report explorer opened from the shell's drawer. A query over companies seeded through
 * the API is run, saved as a list and exported to a CSV file chosen through an activity result; a
 * list name already taken is refused. openReports creates the companies before the app starts and
 * waits for the empty saved-reports state. press and field settle the screen before each action.
 */
package ch.forwardslash.android.reports

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForText
import java.io.File
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The report explorer as the legacy variant's shell shows it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReportsShellTest {
    private fun ComposeUiTest.openReports(vararg companies: String): ComponentActivity {
        val seeded = signedInApi()
        // check fails the test at once if any company is not created, instead of leaving a wrong
        // record count to surface later.
        companies.forEach { check(seeded.createCompany(it, null, UUID.randomUUID().toString()).isSuccess) }
        return openFromDrawer(seeded, "Reports").also { waitForText("No saved reports") }
    }

    // Tall enough to show Save CSV unscrolled: performScrollTo keeps scrolling this screen's column when it can go no further.
    @Test fun aReportRunsIsSavedAsAListAndExported() = runUiThreadComposeUiTest(1080, 2400) {
        val activity = openReports("Alpha One", "Alpha Two", "Beta")
        press("Run report")
        // Running with an empty condition value is refused first.
        waitForText("Enter a value for each condition.")
        field("Value").performTextInput("alpha")
        press("Run report")
        // The value alpha matches Alpha One and Alpha Two but not Beta, giving two records.
        waitForText("2 records")
        waitForText("Alpha Two")
        field("List name").performTextInput("Alpha firms")
        press("Save as list")
        waitForText("Save the 2 records of this query as the list \"Alpha firms\"?")
        press("Confirm")
        waitForText("Open list Alpha firms")
        press("Review records CSV export")
        waitForText("Export 2 records as CSV?")
        press("Confirm")
        waitForText("CSV ready (2 records).")
        val file = File.createTempFile("report", ".csv")
        press("Save CSV")
        // The document picker started by Save CSV is taken from Robolectric's started activities;
        // its result is delivered by hand after the rerun.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The screen recomposes while the picker is open (a new read); the picker's answer still reaches the panel.
        press("Run report")
        waitForText("Run report", enabled = true)
        // The returned Uri points at the temp file, so the written CSV can be read back and
        // checked for a matched company.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("CSV saved.")
        assertTrue(file.readText().contains("Alpha Two"))
    }

    @Test fun aListNameTakenForTheRecordTypeIsRefusedBeforeReview() = runUiThreadComposeUiTest(1024, 768) {
        openReports("Alpha One")
        field("Value").performTextInput("alpha")
        press("Run report")
        waitForText("1 records")
        field("List name").performTextInput("Alpha firms")
        press("Save as list")
        press("Confirm")
        waitForText("Open list Alpha firms")
        // The test expects a name that differs only in case and a trailing space to count as
        // already taken.
        field("List name").performTextInput("alpha firms ")
        press("Save as list")
        waitForText("The original query result or list name is no longer available. Read and review a new request.")
    }
}
