package ch.forwardslash.android.settings

import ch.forwardslash.android.drawer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import ch.forwardslash.android.ForwardslashApp
import ch.forwardslash.android.server.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings as the legacy variant's shell shows it on a 1024×768 screen: drawer entry, a page, back to the list, renames. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsShellTest {
    @Test fun theDrawerOpensSettingsAndEachPageReturnsToTheList() = settingsTest(768) {
        StandInServer.op("mailbox", "ws-plain", "usr-plain", "pat@mailhost.example")
        openScreen("plain@app.example", "plain-password-1") { api -> ForwardslashApp(api) }
        see("Today in Plain Workspace")
        drawer("Settings")
        // Pages are chosen through their click actions: in this test window a touch on the shell's content
        // does not reach the page list.
        fun open(text: String) {
            see(text)
            onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        }
        open("Email")
        // With a sender's signature fields, the BCC section lies below the fold until a swipe brings it up.
        see("Rotate BCC-in address")
        onRoot().performTouchInput { swipeUp() }
        onNodeWithText("Rotate BCC-in address").assertIsDisplayed()
        open("All settings")
        open("Domains")
        see("Workspace domains")
        open("All settings")
        see("Notifications")
        // Renames show in the drawer header and on Overview without a relaunch.
        open("Account")
        type("Name", "Pat Renamed")
        open("Save account")
        see("Profile saved.")
        open("All settings")
        see("Pat Renamed")
        open("Team")
        type("Workspace name", "Plain Team")
        open("Save workspace name")
        open("Confirm")
        see("Workspace name saved.")
        drawer("Overview")
        see("Today in Plain Team")
    }
}
