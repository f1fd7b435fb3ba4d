package ch.forwardslash.android.pages

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import ch.forwardslash.android.ui.PagesScreen
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

internal const val WS = "ws-plain"

/** A signed-in API for the plain seed account (workspace ws-plain, owner) against a freshly reset stand-in. */
internal fun signedInApi(): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    StandInServer.ensureStarted().reset()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    check(api.login("plain@app.example", "plain-password-1").isSuccess) { "The seed sign-in failed" }
    return api
}

/** A draft page with its hero, made on the stand-in as a create leaves it. */
internal fun page(title: String): String = StandInServer.ensureStarted().op("page", WS, title)!!

/** Composes content in an activity, as the app's start does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
    return activity
}

/** The Pages screen as the shell shows it from its drawer. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showPages(api: ForwardslashApi, pageId: String? = null, onSessionExpired: () -> Unit = {}) =
    show { PagesScreen(api, onSessionExpired, enabled = true, pageId = pageId, workspaceId = WS) }

/** Waits up to ten seconds for a node matching matcher; Compose Desktop 1.7.3's waitUntil never times out. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(matcher: SemanticsMatcher, count: Int = 1, gone: Boolean = false) {
    val end = System.currentTimeMillis() + 10_000
    while (onAllNodes(matcher).fetchSemanticsNodes().size.let { if (gone) it > 0 else it < count }) {
        check(System.currentTimeMillis() < end) {
            (if (gone) "Still shown: " else "Not shown: ") + "${matcher.description}; shown: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() + (if (it.config.contains(SemanticsProperties.Disabled)) "[off]" else "") }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeByFrame()
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String, index: Int = 0) {
    // Buttons stay disabled while the screen reloads after a change.
    waitFor(hasText(text) and isEnabled(), index + 1)
    // Dialog buttons sit outside the screen's scrolling column.
    onAllNodes(hasText(text) and isEnabled())[index].apply { runCatching { performScrollTo() } }.performClick()
}
