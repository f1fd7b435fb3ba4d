package ch.forwardslash.android.deals

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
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
    val reply = api.login("plain@app.example", "plain-password-1")
    check(reply.isSuccess) { "The seed sign-in failed: $reply" }
    return api
}

/** Composes content in an activity, as the app's start does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(content: @Composable () -> Unit) {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
    // Progress indicators and a focused field's caret animate forever: the clock only moves while
    // a test waits.
    mainClock.autoAdvance = false
}

/**
 * Moves the clock and runs the main looper (where the screens' coroutines resume) until condition
 * holds, for at most ten seconds (Compose Desktop 1.7.3's waitUntil never times out).
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeBy(50)
        if (condition()) return
        check(System.currentTimeMillis() < end) {
            "Timed out waiting for $what; shown: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().joinToString(" | ") { node -> node.config[SemanticsProperties.Text].joinToString() }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitFor("'$text'") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits until no progress indicator shows. The screens' coroutines resume on the main looper, which
 * runs only while the test waits here, so a test settles before it touches the screen.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.settle() =
    waitFor("no progress indicator") { onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }

/** The text field showing text (its label or its value), once the screen has settled. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(text: String): SemanticsNodeInteraction {
    settle()
    return onNode(hasSetTextAction() and hasText(text))
}

/** Waits until the button labelled text can be pressed, then presses it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.press(text: String) {
    settle()
    waitFor("an enabled '$text'") { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction() and isEnabled())[0].performClick()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForNoText(text: String, substring: Boolean = false) =
    waitFor("no '$text'") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
