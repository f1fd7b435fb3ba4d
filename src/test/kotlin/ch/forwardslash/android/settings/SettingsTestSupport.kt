package ch.forwardslash.android.settings

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import ch.forwardslash.android.ui.SettingsScreen
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.LocalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content(api) } }
    setContent { activity.composeContent!!() }
    // Progress indicators animate forever; frames are advanced by hand (see) so waiting never spins on them.
    mainClock.autoAdvance = false
    return api
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.see(text: String) = waitFor(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper and one frame at a time until condition holds (10 s at most). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeByFrame()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; on screen: ${screenTexts()}" }
        Thread.sleep(10)
    }
}

/** Clicks the (first, or last: in a dialog) enabled node showing exactly this text, once there is one. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String, last: Boolean = false) {
    waitFor(text) { onAllNodes(hasText(text) and hasClickAction() and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    val nodes = onAllNodes(hasText(text) and hasClickAction() and androidx.compose.ui.test.isEnabled())
    nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0].performClick()
}

/** Replaces the text of the field labelled label. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(label: String, value: String, index: Int = 0) {
    val editable = hasText(label) and androidx.compose.ui.test.hasSetTextAction()
    waitFor(label) { onAllNodes(editable).fetchSemanticsNodes().size > index }
    val field = onAllNodes(editable)[index]
    field.performTextClearance()
    field.performTextInput(value)
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.screenTexts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() }


/** A test window tall enough that every settings page fits without scrolling. */
@OptIn(ExperimentalTestApi::class)
internal fun settingsTest(block: ComposeUiTest.() -> Unit) =
    androidx.compose.ui.test.runDesktopComposeUiTest(width = 1024, height = 8000) { StandInServer.ensureStarted().reset(); block() }
