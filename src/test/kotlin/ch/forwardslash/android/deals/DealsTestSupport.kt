package ch.forwardslash.android.deals

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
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
}

/** Progress indicators animate forever, so the clock is driven by hand while waiting for a result. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.waitFor(condition: () -> Boolean) {
    mainClock.autoAdvance = false
    try {
        waitUntil(timeoutMillis = 10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            mainClock.advanceTimeBy(50)
            condition()
        }
    } finally {
        mainClock.autoAdvance = true
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the button labelled text can be pressed, then presses it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.press(text: String) {
    waitFor { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction() and isEnabled())[0].performClick()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForNoText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
