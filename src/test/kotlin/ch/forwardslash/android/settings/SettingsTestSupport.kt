package ch.forwardslash.android.settings

import android.os.Looper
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
internal fun ComposeUiTest.openSettings(email: String, password: String, workspaceId: String, page: String): ForwardslashApi {
    StandInServer.ensureStarted().reset()
    AndroidKeyStoreStandIn.install()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    check(api.login(email, password).isSuccess)
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { SettingsScreen(api, workspaceId, onSessionExpired = {}) } }
    setContent { activity.composeContent!!() }
    // Progress indicators animate forever; frames are advanced by hand (see) so waiting never spins on them.
    mainClock.autoAdvance = false
    click(page)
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

/** Clicks the clickable node showing exactly this text (after waiting for it). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String) {
    waitFor(text) { onAllNodes(hasText(text) and hasClickAction() and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction() and androidx.compose.ui.test.isEnabled())[0].performClick()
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
    androidx.compose.ui.test.runDesktopComposeUiTest(width = 1024, height = 8000) { block() }
