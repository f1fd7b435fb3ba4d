package ch.forwardslash.android.settings

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.show
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.SettingsScreen
import ch.forwardslash.android.waitFor
import org.robolectric.Robolectric

/** Signs in a seed account through the app's API and composes the Settings screen as the shell does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openSettings(email: String, password: String, workspaceId: String, page: String, role: String = "owner"): ForwardslashApi =
    openScreen(email, password) { api -> SettingsScreen(api, workspaceId, onSessionExpired = {}, role = role) }.also { click(page) }

/** Signs in a seed account (after prepare, e.g. operator records) and composes content in an activity. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openScreen(email: String, password: String, content: @Composable (ForwardslashApi) -> Unit): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    check(api.login(email, password).isSuccess)
    show(activity = activity) { content(api) }
    return api
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.see(text: String) = waitFor(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the (first, or last: in a dialog) enabled node showing exactly this text, once there is one. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String, last: Boolean = false) {
    waitFor(text) { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    val nodes = onAllNodes(hasText(text) and hasClickAction() and isEnabled())
    nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0].performClick()
}

/** Replaces the text of the field labelled label. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(label: String, value: String, index: Int = 0) {
    val editable = hasText(label) and hasSetTextAction()
    waitFor(label) { onAllNodes(editable).fetchSemanticsNodes().size > index }
    val field = onAllNodes(editable)[index]
    field.performTextClearance()
    field.performTextInput(value)
}

/** A test window (by default tall enough that every settings page fits without scrolling; effects resume on the UI thread). */
@OptIn(ExperimentalTestApi::class)
internal fun settingsTest(height: Int = 8000, block: ComposeUiTest.() -> Unit) =
    runUiThreadComposeUiTest(1024, height) { StandInServer.ensureStarted().reset(); block() }
