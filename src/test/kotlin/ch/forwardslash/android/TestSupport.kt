package ch.forwardslash.android

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runInternalSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher

// The test helpers every area shares; an area's own helpers stay in its <Area>TestSupport.kt.

/** A signed-in API for a seed account (by default the plain one, workspace ws-plain) against a freshly reset stand-in. */
internal fun signedInApi(email: String = "plain@app.example", password: String = "plain-password-1"): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    StandInServer.ensureStarted().reset()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    api.login(email, password).let { check(it.isSuccess) { "The seed sign-in failed: $it" } }
    return api
}

/**
 * Composes content in an activity (a new one unless given), as the app's start does, and hands back
 * the activity. Progress indicators and a focused field's caret animate forever, so by default the
 * clock moves only while a test waits (waitFor).
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(
    manualClock: Boolean = true,
    activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get(),
    content: @Composable () -> Unit,
): ComponentActivity {
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
    mainClock.autoAdvance = !manualClock
    return activity
}

/**
 * Runs block in a width by height scene whose effects resume through the test clock on the UI thread, as on
 * Android (the desktop default resumes them on whichever thread finished the request, where a state write can
 * miss the screen's next layout).
 */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
internal fun runUiThreadComposeUiTest(width: Int, height: Int, block: ComposeUiTest.() -> Unit) =
    runInternalSkikoComposeUiTest(width, height, Density(1f), EmptyCoroutineContext, null, StandardTestDispatcher(), block)

/**
 * Runs the main looper (where the screens' coroutines resume) and moves the clock, 50 ms a round
 * (by itself when it runs automatically), until condition holds, for at most thirty seconds (the
 * machine is shared). Compose Desktop 1.7.3's waitUntil never times out, hence this loop.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // A coroutine that resumed on an IO thread writes its state there: apply it.
        Snapshot.sendApplyNotifications()
        if (mainClock.autoAdvance) waitForIdle() else mainClock.advanceTimeBy(50)
        // A lazy list that grows after its first layout is laid out again only when it scrolls:
        // lists still at their top are scrolled there again.
        val atTop = hasScrollToIndexAction() and SemanticsMatcher("at its top") { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke() == 0f }
        onAllNodes(atTop).let { lists -> repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToIndex(0) } } }
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; on screen: ${screenTexts()}" }
        Thread.sleep(10)
    }
}

/** Waits for a node showing text (and enabled, if asked). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, enabled: Boolean = false) {
    val matcher = hasText(text, substring).let { if (enabled) it and isEnabled() else it }
    waitFor("${if (enabled) "an enabled " else ""}'$text'") { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForNoText(text: String, substring: Boolean = false) =
    waitFor("no '$text'") { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

/**
 * Opens entry from the shell's drawer. The drawer slides in and out while the clock runs by itself, until its
 * scrim is gone: before that, a press meant for the screen only closes the drawer.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.drawer(entry: String) {
    val manual = !mainClock.autoAdvance
    mainClock.autoAdvance = true
    try {
        onNodeWithContentDescription("Menu").performClick()
        onNode(hasText(entry) and hasClickAction()).performScrollTo().performClick()
        waitFor("the closed drawer") { onAllNodesWithContentDescription("Close navigation menu").fetchSemanticsNodes().isEmpty() }
    } finally { mainClock.autoAdvance = !manual }
}

/** Scrolls the (first) lazy list until a node with this text shows; the scroll animates, so the clock runs by itself meanwhile. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.scrollTo(text: String, substring: Boolean = false) {
    val manual = !mainClock.autoAdvance
    mainClock.autoAdvance = true
    try { onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring)) } finally { mainClock.autoAdvance = !manual }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.screenTexts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() }
