package ch.forwardslash.android.deals

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment

/** A signed-in API for the plain seed account (workspace ws-plain) against a freshly reset stand-in. */
internal fun signedInApi(): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    StandInServer.ensureStarted().reset()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(RuntimeEnvironment.getApplication()))
    val reply = api.login("plain@app.example", "plain-password-1")
    check(reply.isSuccess) { "The seed sign-in failed: $reply" }
    return api
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForNoText(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
