package ch.forwardslash.android.reports

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForText
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The report explorer as the legacy variant's shell shows it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReportsShellTest {
    private fun ComposeUiTest.openReports(vararg companies: String) {
        val seeded = signedInApi()
        companies.forEach { check(seeded.createCompany(it, null, UUID.randomUUID().toString()).isSuccess) }
        openFromDrawer(seeded, "Reports")
        waitForText("No saved reports")
    }

    @Test fun aReportRunsIsSavedAsAListAndExported() = runComposeUiTest {
        openReports("Alpha One", "Alpha Two", "Beta")
        press("Run report")
        waitForText("Enter a value for each condition.")
        field("Value").performTextInput("alpha")
        press("Run report")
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
    }

    @Test fun aListNameTakenForTheRecordTypeIsRefusedBeforeReview() = runComposeUiTest {
        openReports("Alpha One")
        field("Value").performTextInput("alpha")
        press("Run report")
        waitForText("1 records")
        field("List name").performTextInput("Alpha firms")
        press("Save as list")
        press("Confirm")
        waitForText("Open list Alpha firms")
        field("List name").performTextInput("alpha firms ")
        press("Save as list")
        waitForText("The original query result or list name is no longer available. Read and review a new request.")
    }
}
