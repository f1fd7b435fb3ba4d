package ch.forwardslash.android.modules

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.ModuleRecordDetailScreen
import ch.forwardslash.android.ModuleScreen
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.CrmModuleItem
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

/** The module list and its record detail, joined as the shell joins them ("Module detail" returns to the list). */
@Composable
internal fun ModuleHost(api: ForwardslashApi, title: String) {
    val selected = remember { mutableStateOf<CrmModuleItem?>(null) }
    val record = selected.value
    if (record == null) ModuleScreen(title, api, onSessionExpired = {}, onOpenRecord = { selected.value = it })
    else ModuleRecordDetailScreen(api, title, record, onSessionExpired = {}, onBack = { selected.value = null })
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
    try { onNode(hasScrollAction()).performScrollToNode(hasText(text)) } finally { mainClock.autoAdvance = false }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.screenTexts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() }
