/*
 * Checks the Notifications page of Settings and the payload rules behind it. The first test
 * toggles a switch and changes the digest cadence through the UI, then rereads the preferences
 * from the API. The second calls notificationChangePayload and saveNotificationPreferences
 * directly. It shows that a second save built from the same stale row is refused, and that a
 * mandatory cell cannot be switched off.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import ch.forwardslash.android.data.NotificationCell
import ch.forwardslash.android.data.PendingNotificationSetting
import ch.forwardslash.android.data.notificationChangePayload
import ch.forwardslash.android.data.parseNotificationSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notification preferences and the email digest, from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
    @Test fun savesAPreferenceAndTheDigest() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Notifications")
        see("Mentions (all)")
        // Rows list In app, Email, Push; the first row's Email switch is off.
        onAllNodes(isToggleable())[1].assertIsOff().performClick()
        see("Notification preference saved.")
        // After the save the same switch must read as on, showing that the page kept the saved
        // value.
        onAllNodes(isToggleable())[1].assertIsOn()
        click("Cadence: Daily")
        click("Weekly")
        click("Save digest")
        see("Email digest preferences saved.")
        val saved = parseNotificationSettings(api.getNotificationPreferences().body)!!
        assertEquals("weekly", saved.digest.cadence)
        // getValue throws if the row has no email cell, which also fails the test.
        assertEquals(true, saved.groups.first { it.id == "mentions" }.cells.getValue("email").enabled)
    }

    @Test fun aStaleVersionIsRefusedAsAConflictAndAMandatoryCellIsNotSent() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Notifications")
        val row = parseNotificationSettings(api.getNotificationPreferences().body)!!.groups.first { it.id == "mentions" }
        // Both payloads are built from the same row snapshot. The second therefore carries a
        // version that the first save has already replaced.
        val first = api.saveNotificationPreferences(notificationChangePayload(PendingNotificationSetting(row, "email", true)))
        val stale = api.saveNotificationPreferences(notificationChangePayload(PendingNotificationSetting(row, "email", false)))
        assertEquals(true, first.body!!.getJSONObject("data").getJSONArray("results").getJSONObject(0).get("saved"))
        // The refusal is reported inside the per-result list as reason conflict, not through the
        // response status.
        assertEquals("conflict", stale.body!!.getJSONObject("data").getJSONArray("results").getJSONObject(0).get("reason"))
        // A copy of the row whose email cell is forced on and mandatory. Building a payload that
        // turns it off throws before any request is made.
        val mandatory = row.copy(cells = row.cells + ("email" to NotificationCell(true, mandatory = true, available = true, reason = null)))
        assertThrows(IllegalArgumentException::class.java) { notificationChangePayload(PendingNotificationSetting(mandatory, "email", false)) }
    }
}
