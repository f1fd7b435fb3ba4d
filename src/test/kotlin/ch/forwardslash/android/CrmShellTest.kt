/*
 * Runs the app's native CRM shell end to end under Robolectric: each test composes ForwardslashApp
 * over a ForwardslashApi aimed at BuildConfig.API_ORIGIN, which StandInServer answers, and the
 * server is reset for every test. Tests work the sign-in form, then use see to poll the semantics
 * tree for expected text, running the main looper and the Compose clock one frame per round.
 * launch must be called inside shell, so the activity, the API and the composition are all created
 * on the thread that runs the UI test. The server helpers totp, approve and op let a test read
 * codes, approve browser sign-ins and seed records without going through the UI.
 */
package ch.forwardslash.android

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.server.approve
import ch.forwardslash.android.server.totp
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.start.onAndroidMainThread
import ch.forwardslash.android.ui.ForwardslashTheme
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The legacy variant's native CRM, composed as MainActivity's legacy branch composes it, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CrmShellTest {
    /**
     * JUnit builds a new instance for each test, so this initializer starts the server if needed
     * and clears it before every test. Data seeded inside a test body therefore survives until
     * that test ends.
     */
    private val server = StandInServer.ensureStarted().also { it.reset() }
    /**
     * Set only by launch. signsOut reads it after the UI sign-out, so the check uses the same
     * instance the app was given.
     */
    private lateinit var api: ForwardslashApi

    /**
     * Every test body goes through this wrapper, which runs it in a 1024 by 768 scene inside
     * onAndroidMainThread.
     */
    private fun shell(block: ComposeUiTest.() -> Unit) = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768, block) }

    /**
     * The activity's own setContent has to come before the test's setContent, because
     * composeContent is read from the activity and the !! throws if it is still null.
     * TestSupport's show uses the same order.
     */
    private fun ComposeUiTest.launch() {
        // Installed before SecureSessionStore is built from the activity.
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The test keeps this instance and passes the same one to ForwardslashApp, so hasSession
        // shows the state that the UI itself changed.
        api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
        activity.setContent { ForwardslashTheme(context = LocalContext.current) { ForwardslashApp(api) } }
        setContent { activity.composeContent!!() }
    }

    /** Waits up to ten seconds for a node; Compose Desktop 1.7.3's waitUntil never times out. */
    private fun ComposeUiTest.see(matcher: SemanticsMatcher) {
        // The deadline is wall-clock time, not the Compose clock, which this loop advances itself.
        val end = System.currentTimeMillis() + 10_000
        // Returns at once, without advancing anything, if a matching node already exists. It
        // checks only that a node exists, not that it is visible.
        while (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            // Checked before each pump, so the failure names the matcher's description once ten
            // real seconds have passed.
            check(System.currentTimeMillis() < end) { "Not shown: ${matcher.description}" }
            // Queued main-looper work runs before the frame advances, so state written by that
            // work is laid out in the same round.
            shadowOf(Looper.getMainLooper()).idle()
            mainClock.advanceTimeByFrame()
        }
    }

    /**
     * A substring match, so see("Password") is also satisfied by any longer text that contains the
     * word.
     */
    private fun ComposeUiTest.see(text: String) = see(hasText(text, substring = true))

    private fun ComposeUiTest.signIn(email: String, password: String) {
        // Waiting for the Password label makes sure the form is composed before any typing.
        // performTextInput appends to what a field already holds.
        see("Password")
        onNodeWithText("Email").performTextInput(email)
        onNodeWithText("Password").performTextInput(password)
        onNodeWithText("Sign in").performClick()
    }

    @Test fun passwordSignInShowsTheOverview() = shell {
        launch()
        signIn("plain@app.example", "plain-password-1")
        see("Today in Plain Workspace")
    }

    @Test fun emptyOrWrongFieldsShowTheMessage() = shell {
        launch()
        // Empty strings type nothing, which leaves both fields empty for the validation message.
        // The second signIn then appends into those still-empty fields.
        signIn("", "")
        see("Enter your email address and password.")
        signIn("plain@app.example", "wrong")
        see("That password is not right.")
    }

    @Test fun mfaRefusesAWrongCodeThenAcceptsTheRightOne() = shell {
        launch()
        signIn("mfa@app.example", "mfa-password-1")
        see("Two-step verification")
        // The code is read from the server, not from the UI.
        val right = server.totp("mfa@app.example")
        // Wrong code: the right one plus one, modulo 1_000_000, padded to six digits, so it always
        // differs from the right code. For example, 123456 gives 123457, 999999 gives 000000, and
        // 004211 gives 004212.
        onNodeWithText("Code").performTextInput("%06d".format((right.toInt() + 1) % 1_000_000))
        onNodeWithText("Verify").performClick()
        see("That code is not right.")
        // Cleared because the next performTextInput would otherwise append to the wrong code.
        onNodeWithText("Code").performTextClearance()
        // The code is fetched again rather than reusing right, which may have expired in the
        // meantime.
        onNodeWithText("Code").performTextInput(server.totp("mfa@app.example"))
        onNodeWithText("Verify").performClick()
        see("Today in Secure Workspace")
    }

    @Test fun browserApprovalSignsIn() = shell {
        launch()
        see("Sign in with your browser")
        onNodeWithText("Sign in with your browser").performClick()
        onNodeWithText("Email").performTextInput("two@app.example")
        onNodeWithText("Sign in").performClick()
        see("Choose number")
        // single() asserts that exactly one node shows the prompt.
        val prompt = onAllNodesWithText("Choose number", substring = true).fetchSemanticsNodes().single()
        // Takes the first run of digits in the prompt's text, so "Choose number 42" yields "42".
        // It approves that number for tenant ws-beta, so the session opens in Beta.
        server.approve(Regex("\\d+").find(prompt.config[SemanticsProperties.Text].joinToString())!!.value, tenantId = "ws-beta")
        see("Today in Beta")
    }

    @Test fun restoresTheSavedConnectionAtLaunch() = shell {
        AndroidKeyStoreStandIn.install()
        // A separate ForwardslashApi, built on the application context, signs in before launch.
        // The app built by launch should then find that saved session and open straight on the
        // overview.
        ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(RuntimeEnvironment.getApplication()))
            .login("plain@app.example", "plain-password-1")
        launch()
        see("Today in Plain Workspace")
    }

    @Test fun switchesWorkspace() = shell {
        launch()
        signIn("two@app.example", "two-password-1")
        see("Today in Alpha")
        // Tapping the current workspace name opens the switcher. Its entries carry the role after
        // the dot.
        onNodeWithText("Alpha").performClick()
        onNodeWithText("Beta · member").performClick()
        see("Today in Beta")
    }

    @Test fun signsOut() = shell {
        launch()
        signIn("plain@app.example", "plain-password-1")
        see("Today in Plain Workspace")
        // drawer lets the clock run by itself until the drawer has closed, then restores manual
        // mode if that was set.
        drawer("Sign out")
        see("Password")
        // After sign-out the form is back, and the shared api no longer holds a session.
        assertFalse(api.hasSession())
    }

    @Test fun opensBoardsFromTheDrawer() = shell {
        launch()
        signIn("plain@app.example", "plain-password-1")
        see("Today in Plain Workspace")
        drawer("Boards")
        // The plain workspace has no readable boards, so the empty state is expected.
        see("No readable Boards are available in the current workspace")
    }

    @Test fun overviewCountsAndNotifications() = shell {
        // Seeds records with op "overviewRecord" in ws-plain. This runs after the field
        // initializer's reset and before launch, so the first overview load includes them.
        val record = { kind: String, json: String -> StandInServer.op("overviewRecord", "ws-plain", kind, json) }
        record("contacts", "{}"); record("contacts", "{}")
        // A task due now and not completed is expected to count once as due.
        record("tasks", """{"dueAt":"${Instant.now()}","completedAt":null}""")
        record("inbox", """{"type":"email","state":"new"}""")
        record("notifications", """{"title":"Call Anna back"}""")
        launch()
        signIn("plain@app.example", "plain-password-1")
        see("Today in Plain Workspace")
        // Two contacts give People 2. The node must carry both texts, and see waits until the
        // counts have loaded.
        see(hasText("People") and hasText("2"))
        // Checked at once, with no further waiting after the People count appeared.
        onNode(hasText("Tasks due") and hasText("1")).assertExists()
        onNode(hasText("Unread inbox") and hasText("1")).assertExists()
        onNodeWithContentDescription("Notifications").performClick()
        see("Notifications · 1 unread")
        onNodeWithText("Call Anna back").assertExists()
    }
}
