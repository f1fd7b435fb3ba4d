package ch.forwardslash.android.modules

import ch.forwardslash.android.drawer
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.AppState
import ch.forwardslash.android.CrmShell
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceOption
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText

/** Stores a record the app only reads, in the plain workspace; answers its id. */
internal fun seed(kind: String, json: String): String = StandInServer.op("moduleRecord", "ws-plain", kind, json)!!

/** Composes the signed-in shell for the plain account and opens this drawer entry. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openModule(api: ForwardslashApi, title: String) {
    val account = AppState.SignedIn("Plain", "plain@app.example", "ws-plain", "Plain Workspace",
        listOf(WorkspaceOption("ws-plain", "Plain Workspace", "owner")), "owner")
    show { CrmShell(api, account, onWorkspaceChanged = {}, onSessionExpired = {}, onSignOut = {}) }
    waitForText("Today in Plain Workspace")
    drawer(title)
}
