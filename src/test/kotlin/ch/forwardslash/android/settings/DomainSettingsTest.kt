/*
 * Opens the Domains settings as plain in ws-plain with no domains registered. It checks the empty
 * registry, a pending count of 0, the paused-registration notice and a disabled Request monthly
 * hosting button, then returns to All settings, where the Domains entry shows.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sending domains: the registry and its health; registration stays paused while domain hosting billing is declined. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DomainSettingsTest {
    @Test fun readsTheRegistryAndPausesRegistrationWithoutAHostingRate() = settingsTest {
        openSettings("plain@app.example", "plain-password-1", "ws-plain", "Domains")
        see("There are no registered domains in this workspace.")
        see("Pending: 0")
        see("New domain registration is paused.")
        onNodeWithText("Request monthly hosting").assertIsNotEnabled()
        click("All settings")
        see("Domains")
    }
}
