package ch.forwardslash.android.contacts

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseContactPage
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A signed-in API for a seed account against a freshly reset stand-in. */
internal fun signedInApi(email: String = "plain@app.example", password: String = "plain-password-1"): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    StandInServer.ensureStarted().reset()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    api.login(email, password).let { check(it.isSuccess) { "The seed sign-in failed: $it" } }
    return api
}

/** Creates a contact through the app's API and reads it back as the list shows it. */
internal fun ForwardslashApi.seedContact(name: String, email: String? = null, status: String = "Potential", companyId: String? = null): CrmContact {
    val id = createContact(name, null, status, UUID.randomUUID().toString(), email, null, companyId).body!!.getJSONObject("data").getJSONObject("contact").getString("id")
    return (parseContactPage(listContacts(search = name)) as ContactPageResult.Ready).page.contacts.single { it.id == id }
}

/** Composes content in an activity, as the app's start does, and hands back the activity. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(manualClock: Boolean = true, content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
    // A focused field's cursor blinks forever: frames are advanced by hand so waiting never spins on it.
    mainClock.autoAdvance = !manualClock
    return activity
}

/** Runs the main looper and one frame at a time until condition holds (10 s at most). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!mainClock.autoAdvance) mainClock.advanceTimeBy(100)
        // A lazy list that grows after its first layout is laid out again only when it scrolls here.
        onAllNodes(hasScrollToIndexAction()).let { lists -> repeat(lists.fetchSemanticsNodes().size) { lists[it].performScrollToIndex(0) } }
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; on screen: " + onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes().joinToString(" | ") { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() } }
        Thread.sleep(10)
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitFor(text) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForNoText(text: String, substring: Boolean = false) =
    waitFor("no $text") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Clicks the last clickable node with this text (a dialog's button sits after the screen's own). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String, substring: Boolean = false, first: Boolean = false) {
    val matcher = hasText(text, substring) and hasClickAction() and androidx.compose.ui.test.isEnabled()
    waitFor(text) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    if (!mainClock.autoAdvance) mainClock.advanceTimeBy(500) // lets menus and dialogs finish moving in
    onAllNodes(matcher).let { it[if (first) 0 else it.fetchSemanticsNodes().size - 1] }.performClick()
    if (!mainClock.autoAdvance) mainClock.advanceTimeBy(500)
}

/** Scrolls the (first) lazy list until a node with this text is composed. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.scrollTo(text: String, substring: Boolean = false) {
    mainClock.autoAdvance = true
    try { onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring)) } finally { mainClock.autoAdvance = false }
}

/** The text field labelled so (not a row that shows the same word). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))
