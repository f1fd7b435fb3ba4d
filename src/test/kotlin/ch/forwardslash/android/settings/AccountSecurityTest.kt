/*
 * Runs account and security flows on the Settings screen, signed in as plain in ws-plain: profile
 * and sign-in email changes, TOTP setup and removal, a password change, and revoking a second
 * session. Codes are typed from StandInServer.totp for the same account, so each one matches what
 * the server expects at that moment. The email test also checks the stored user through the api
 * that openSettings returns, not only the screen.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.server.totp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Account profile, two-step verification, password and sessions, from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    @Test fun editsTheProfileAndChangesTheEmailWithThePassword() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Account")
        // A name of a single space is refused with the length message.
        type("Name", " ")
        click("Save account")
        see("Enter a name of up to 200 characters.")
        type("Name", "Pat Renamed")
        click("Save account")
        see("Profile saved.")
        type("Sign-in email", "pat@app.example")
        click("Save account")
        see("Change sign-in email?")
        // The email change needs the current password, and a wrong one is refused before any
        // confirmation link goes out.
        type("Current password", "wrong-password")
        click("Send confirmation")
        see("The current password is not right.")
        type("Current password", "plain-password-1")
        click("Send confirmation")
        see("Confirm the link sent to pat@app.example")
        val user = api.currentUser().body!!.getJSONObject("data").getJSONObject("user")
        // The new address stays pending until its link is confirmed, so the test reads
        // pendingEmail rather than the current email.
        assertEquals("Pat Renamed" to "pat@app.example", user.getString("name") to user.getString("pendingEmail"))
    }

    @Test fun setsUpAndDisablesTwoStepVerificationAndChangesThePassword() = settingsTest {
        openSettings("plain@app.example", "plain-password-1", "ws-plain", "Security")
        click("Start TOTP setup")
        see("Setup is waiting for confirmation")
        type("Six-digit code", StandInServer.totp("plain@app.example"))
        click("Verify and enable")
        see("Two-step verification enabled.")
        see("Recovery codes")
        click("Disable two-step verification")
        type("Authenticator code", StandInServer.totp("plain@app.example"))
        click("Disable")
        see("Two-step verification disabled.")
        type("Current password", "plain-password-1")
        type("New password", "new-password-2")
        // The repeated password differs from the new one, so the change is refused with the
        // mismatch message.
        type("Repeat new password", "new-password-3")
        click("Change password")
        see("The new passwords do not match.")
        type("Repeat new password", "new-password-2")
        click("Change password")
        // No other session exists at this point, so the count of revoked sessions is 0.
        see("Password changed. 0 other sessions revoked.")
    }

    @Test fun finishesAPendingSetupAfterLeavingSecurity() = settingsTest {
        openSettings("plain@app.example", "plain-password-1", "ws-plain", "Security")
        click("Start TOTP setup")
        see("Copy secret")
        // Leaving Security drops the secret; the pending setup is started again to get it back.
        click("All settings")
        click("Security")
        see("Setup is waiting for confirmation")
        // Starting setup again while it is pending returns a secret, and a code for it then
        // enables two-step verification.
        click("Start TOTP setup")
        see("Copy secret")
        type("Six-digit code", StandInServer.totp("plain@app.example"))
        click("Verify and enable")
        see("Two-step verification enabled.")
    }

    @Test fun listsAndRevokesAnotherSession() = settingsTest {
        openSettings("plain@app.example", "plain-password-1", "ws-plain", "Security")
        // A second sign-in elsewhere (its own store), so two sessions are listed.
        val other = SecureSessionStore(RuntimeEnvironment.getApplication())
        ForwardslashApi(BuildConfig.API_ORIGIN, other).login("plain@app.example", "plain-password-1")
        click("Sessions")
        see("This session")
        click("Revoke")
        click("Revoke session")
        see("Session revoked")
        click("Back to security")
        see("Two-step verification")
    }
}
