/*
 * Drives the Team page of Settings in two tests. One walks an invitation and member lifecycle and
 * a workspace rename. The other steps a guest dialer link through create, disable, enable, rotate
 * and revoke. Every changing action is followed by a Confirm click, and each result is awaited as
 * the page's notice text.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.data.parseTeamRoster
import ch.forwardslash.android.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Team settings (invitations, roles, removal, workspace name) from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TeamSettingsTest {
    @Test fun invitesRenewsRevokesChangesARoleRemovesAndRenames() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Team")
        type("Emails, one per line", "ann@, bob")
        click("Create invitations & send email")
        // Incomplete addresses are refused with a count-and-validity message before any
        // confirmation.
        see("Enter 1 to 25 valid invitation email addresses.")
        type("Emails, one per line", "ann@app.example, bob@app.example")
        click("Create invitations & send email")
        click("Confirm")
        see("Created 2 invitations. 2 invitation emails sent.")
        see("Pending invitations (2)")
        // Revoke, and Renew below, act on the first listed invitation, because click takes the
        // first match.
        click("Revoke")
        click("Confirm")
        see("Invitation revoked.")
        see("Pending invitations (1)")
        click("Renew & new link")
        click("Confirm")
        see("Invitation renewed. Email was not sent; use the new link. The previous link is invalid.")
        // single fails unless exactly one invitation remains after the revoke.
        val invitee = parseTeamRoster(api.getTeamRoster("ws-plain").body, "ws-plain")!!.invitations.single().email
        // Accepts the remaining invitation on the server side. The page shows the new member only
        // after Reload.
        StandInServer.op("acceptInvitation", "ws-plain", invitee)
        click("Reload")
        see("Members (2)")
        click("Manage")
        click("Workspace role: Member")
        click("Admin")
        click("Change role")
        click("Confirm")
        see("Workspace role changed.")
        see("$invitee · Admin")
        click("Manage")
        click("Remove teammate")
        click("Confirm")
        see("Member removed.")
        type("Workspace name", "Plain Team")
        click("Save workspace name")
        click("Confirm")
        see("Workspace name saved.")
        val roster = parseTeamRoster(api.getTeamRoster("ws-plain").body, "ws-plain")!!
        // After the removal the owner is the only member, and the renamed workspace name is
        // stored.
        assertEquals("Plain Team" to 1, roster.workspaceName to roster.members.size)
        assertEquals(0, roster.invitations.size)
    }

    @Test fun createsPausesResumesRotatesAndRevokesGuestDialerAccess() = settingsTest {
        openSettings("plain@app.example", "plain-password-1", "ws-plain", "Team")
        click("New guest link")
        type("Guest label (optional)", "Temp caller")
        click("Review guest link")
        see("Create this reusable guest link")
        click("Confirm")
        see("Guest access created.")
        // Matched as a substring, so only the start of the link is checked.
        see("https://app.example/dialer/guest/dlg_")
        // The actions run in this order on the same link, and each one must show its own notice
        // after confirmation.
        listOf(
            "Disable" to "Guest access disabled and active guest sessions revoked.",
            "Enable" to "Guest access enabled.",
            "Rotate" to "Guest link rotated; the previous link and active guest sessions were invalidated.",
            "Revoke" to "Guest access permanently revoked.",
        ).forEach { (action, notice) ->
            click(action)
            click("Confirm")
            see(notice)
        }
        // The label given at creation and the revoked state stay visible after the last step.
        see("Temp caller")
        see("revoked")
    }
}
