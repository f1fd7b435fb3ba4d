package ch.forwardslash.android.modules

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.AppState
import ch.forwardslash.android.CrmShell
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.WorkspaceOption
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A signed-in API for the plain seed account (workspace ws-plain) against a freshly reset stand-in. */
internal fun signedInApi(): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    StandInServer.ensureStarted().reset()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    check(api.login("plain@app.example", "plain-password-1").isSuccess) { "The seed sign-in failed" }
    return api
}

/** Stores a record the app only reads, in the plain workspace; answers its id. */
internal fun seed(kind: String, json: String): String = StandInServer.op("moduleRecord", "ws-plain", kind, json)!!

/** Composes the signed-in shell for the plain account and opens this drawer entry. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openModule(api: ForwardslashApi, title: String) {
    val account = AppState.SignedIn("Plain", "plain@app.example", "ws-plain", "Plain Workspace",
        listOf(WorkspaceOption("ws-plain", "Plain Workspace", "owner")), "owner")
    show { CrmShell(api, account, onWorkspaceChanged = {}, onSessionExpired = {}, onSignOut = {}) }
    waitForText("Today in Plain Workspace")
    // The drawer animates; the clock runs by itself while it opens and closes.
    mainClock.autoAdvance = true
    try {
        onNodeWithContentDescription("Menu").performClick()
        onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()
    } finally { mainClock.autoAdvance = false }
    waitFor("the closed drawer") { onAllNodesWithContentDescription("Close navigation menu").fetchSemanticsNodes().isEmpty() }
}

/** Composes content in an activity, as the app's start does. Progress indicators animate forever, so
 * the clock is then driven by hand (waitFor) and runs by itself only while scrolling. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(content: @Composable () -> Unit) {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
    mainClock.autoAdvance = false
}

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

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitFor(text) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForNoText(text: String, substring: Boolean = false) =
    waitFor("no $text") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Scrolls the list until a node with this text shows; the scroll animates, so the clock runs by itself meanwhile. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.scrollTo(text: String) {
    mainClock.autoAdvance = true
    try { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) } finally { mainClock.autoAdvance = false }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.screenTexts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() }
