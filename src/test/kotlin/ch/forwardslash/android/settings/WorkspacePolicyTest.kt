/*
 * Covers the Organization, Retention and Safety caps pages of Settings and the retention command
 * rules behind them. Three tests change values through the UI and confirm the stored result
 * through the matching get call; two of them enter an invalid value first. The last test calls
 * executeRetentionCommand directly to check the created flags and the error statuses.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.data.RetentionCommand
import ch.forwardslash.android.data.legalHoldPayload
import ch.forwardslash.android.data.legalHoldReleasePayload
import ch.forwardslash.android.data.parseOrganizationValues
import ch.forwardslash.android.data.parseRetentionSettings
import ch.forwardslash.android.data.parseSafetySettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Organization settings, retention with legal holds, and safety caps, from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WorkspacePolicyTest {
    @Test fun savesAnOrganizationSetting() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Organization")
        type("Session duration (days)", "abc")
        click("Save Session duration (days)")
        // A non-numeric value is refused with a whole-number prompt before anything is saved.
        see("Enter a whole number.")
        type("Brand name", "Acme Plain")
        click("Save Brand name")
        see("Brand name saved.")
        click("Request data export by email")
        click("Request")
        see("Status: Queued")
        val values = parseOrganizationValues(api.getOrganizationSettings("ws-plain").body)!!
        assertEquals("Acme Plain", values.getValue("brand.name").value)
    }

    @Test fun placesAndReleasesLegalHoldsAndSavesRules() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Retention")
        // Places two holds, one per record type, each with its own review and Place hold step.
        listOf("contact" to "c-1", "deal" to "d-2").forEach { (type, id) ->
            type("Record type", type)
            type("Record ID", id)
            type("Hold reason", "Litigation")
            click("Review legal hold")
            click("Place hold")
            see("Legal hold placed.")
        }
        see("deal · d-2")
        // Releases the first listed hold, so one of the two remains, as the final assertion
        // checks.
        click("Release")
        type("Release reason", "Case closed")
        click("Release hold")
        see("Legal hold released.")
        // Saving the rules needs a reason. The rules themselves are saved as loaded.
        type("Reason", "Quarterly review")
        click("Review retention rules")
        click("Save rules")
        see("Retention rules saved.")
        assertEquals(1, parseRetentionSettings(api.getRetentionSettings().body)!!.holds.size)
    }

    @Test fun changesASafetyCapWithinTheCeiling() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Safety caps")
        type("New override", "5000")
        click("Save Daily email override")
        // 5000 is above the ceiling that the page reports, so the save is refused and no
        // confirmation opens.
        see("cannot exceed the reported platform ceiling (500)")
        type("New override", "50")
        click("Save Daily email override")
        // Confirms the override in the dialog opened by the previous click.
        click("Save")
        see("Safety override saved.")
        // The dailyEmail cap reads back from the server with an effective value of 50.
        assertEquals(50L, parseSafetySettings(api.getSafetySettings().body)!!.caps.getValue("dailyEmail").effective)
    }

    @Test fun holdRulesAnswerAsTheClientExpects() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Retention")
        val place = RetentionCommand("place_hold", legalHoldPayload("contact", "c-9", "Audit"))
        // created is true for the new hold.
        assertEquals(true, api.executeRetentionCommand(place).body!!.getJSONObject("data").get("created"))
        // The same record again keeps the existing hold; releasing an unknown hold is absent (404).
        assertEquals(false, api.executeRetentionCommand(place).body!!.getJSONObject("data").get("created"))
        // The third argument names the hold to release, and hol_missing matches none.
        assertEquals(404, api.executeRetentionCommand(RetentionCommand("release_hold", legalHoldReleasePayload("Done now"), "hol_missing")).status)
        // Enabling anonymisation needs the workspace name typed.
        val rules = JSONObject().put("rules", org.json.JSONArray(listOf("activities", "emails", "trash", "call_recordings").map {
            // Sets all four entities to anonymise after 30 days. The confirmation does not match
            // the workspace name, so the command is refused with 400.
            JSONObject().put("entity", it).put("action", "anonymise").put("olderThanDays", 30).put("enabled", true)
        })).put("reason", "Tighten").put("confirmation", "wrong")
        assertEquals(400, api.executeRetentionCommand(RetentionCommand("rules", rules)).status)
    }
}
