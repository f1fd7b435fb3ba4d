/*
 * Tests MainActivity under Robolectric, where the WebView runs no page scripts, so the test plays
 * the portal page itself. page fires the shadow's page-load callbacks and loads a URL. bridge
 * calls the registered JavaScript interface's postMessage as the page's script would. answer reads
 * the last script the app evaluated, which is its request to fsNativeAuth.onmessage, and posts
 * back a result message. The native welcome form is checked through HostedAuthCopy strings. Nearly
 * every step ends with idle, so looper work and recomposition finish before the next assertion.
 */
package ch.forwardslash.android

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.auth.HostedAuthCopy
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.start.onAndroidMainThread
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity as built, with the test playing the portal page the WebView cannot run here. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Must match the origin MainActivity loads, because tests compare lastLoadedUrl with URLs
     * built from it. answer also posts relayed logins to this origin.
     */
    private val origin = "https://portal.example"
    /**
     * Assigned by start. webViews and the lifecycle tests read it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** Animations off, as for device UI tests: the welcome hero's frame loop would never let the UI idle. */
    @Before fun setUp() {
        // Runs before every test, ahead of the activity creation in start.
        AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    private fun ComposeUiTest.start() {
        // setup() takes the activity through create, start and resume. Only after that does
        // composeContent hold the activity's content.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        setContent { controller.get().composeContent!!() }
        idle()
    }

    private fun ComposeUiTest.idle(millis: Long = 0) {
        // idleFor moves the Robolectric main-looper clock forward by millis and runs everything
        // that falls due. With 0 it runs only what is already due. waitForIdle then lets Compose
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        waitForIdle()
    }

    private fun webViews(view: View = controller.get().window.decorView): List<WebView> =
        if (view is WebView) listOf(view) else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } }.orEmpty()

    /**
     * Searched again on each access. It throws NoSuchElementException if no WebView is attached.
     */
    private val web get() = webViews().first()

    /** The page navigates to [url], with the client callbacks a WebView makes. */
    private fun ComposeUiTest.page(url: String, view: WebView = web) {
        // Arranges for the next load to call the client's page-load callbacks as a successful load
        // would, which is why it comes before loadUrl.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        view.loadUrl(url)
        idle()
    }

    /** The page's bridge script posts [json] through the named message listener. */
    private fun ComposeUiTest.bridge(json: String, name: String = "fsNativeAuth") {
        val listener = shadowOf(web).getJavascriptInterface(name)
        // The listener's class is not visible to the test, so postMessage(String) is looked up and
        // called by reflection. isAccessible lets the call go through even if the class is not
        // public.
        listener.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(listener, json)
        idle()
    }

    private fun ComposeUiTest.signIn(password: String, data: String? = null) {
        onNodeWithText(HostedAuthCopy.PASSWORD).performTextInput(password)
        onNodeWithText(HostedAuthCopy.SUBMIT).performScrollTo().performClick()
        idle()
        val request = shadowOf(web).lastEvaluatedJavascript
        // The escaped quotes match because the request's data is JSON text nested inside the outer
        // JSON argument. The check confirms that this is a start request carrying the typed
        // password.
        assertTrue(request, request.startsWith("fsNativeAuth.onmessage(") && "\\\"op\\\":\\\"start\\\"" in request && password in request)
        answer(data)
    }

    /** Answers the last start request as the page does: with the reply [data], or with the portal's own /api/auth/login reply. */
    private fun ComposeUiTest.answer(data: String? = null) {
        // Strips "fsNativeAuth.onmessage(" and the final ")" to get the argument, then parses its
        // data string as a second JSON object. For example,
        // onmessage({"data":"{\"id\":\"7\",...}"}) gives a request with id 7.
        val request = JSONObject(JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("(").dropLast(1)).getString("data"))
        // With data, the reply is 200 with {"ok":true,"data":data}. Without it, the request's body
        // is posted to the login endpoint and the status and body come back unchanged. The body is
        // embedded raw, so it must be JSON.
        val reply = data?.let { 200 to """{"ok":true,"data":$it}""" } ?: HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("$origin/api/auth/login"))
            .POST(BodyPublishers.ofString(request.getJSONObject("body").toString())).build(), BodyHandlers.ofString()).let { it.statusCode() to it.body() }
        // Echoes the request's id so the app can match the result to the request it is waiting on.
        bridge("""{"v":1,"type":"result","id":"${request.getString("id")}","status":${reply.first},"body":${reply.second}}""")
    }

    @Test fun welcomeChecksFieldsAndSignInRepliesMoveOn() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        // Only this test starts the server, because answer without data relays to it.
        StandInServer.ensureStarted()
        start()
        // Before the page reports ready, the submit button shows its busy text.
        onNodeWithText(HostedAuthCopy.SUBMIT_BUSY).assertExists()
        page("$origin/signin")
        bridge("""{"v":1,"type":"ready","href":"$origin/signin"}""")
        onNodeWithText(HostedAuthCopy.PASSWORD).assertExists()
        // Empty fields: the email check fires first, and the password check fires once an email
        // has been entered.
        onNodeWithText(HostedAuthCopy.SUBMIT).performScrollTo().performClick()
        onNodeWithText(HostedAuthCopy.EMAIL_REQUIRED).assertExists()
        onNodeWithText(HostedAuthCopy.EMAIL).performTextInput("link@app.example")
        onNodeWithText(HostedAuthCopy.SUBMIT).performScrollTo().performClick()
        onNodeWithText(HostedAuthCopy.PASSWORD_REQUIRED).assertExists()

        signIn("first-secret")
        // Sending a link makes a new start request, and answer relays the server's reply to it.
        onNodeWithText(HostedAuthCopy.SEND_SIGN_IN_LINK).performScrollTo().performClick()
        idle()
        answer()
        onNodeWithText(HostedAuthCopy.checkBody("link@app.example", false)).assertExists()
        onNodeWithText(HostedAuthCopy.SEND_NEW_LINK).performScrollTo().performClick()
        idle()
        answer()
        onNodeWithText(HostedAuthCopy.LINK_RESENT).assertExists()
        onNodeWithText(HostedAuthCopy.BACK).performScrollTo().performClick()
        // Canned replies drive the MFA and signed-in branches without the server.
        signIn("second-secret", """{"status":"mfa","challenge":"challenge-1"}""")
        onNodeWithText(HostedAuthCopy.MFA_SUBTITLE).assertExists()
        onNodeWithText(HostedAuthCopy.BACK).performScrollTo().performClick()
        signIn("third-secret", """{"status":"loggedIn","destination":"/overview"}""")
        // A loggedIn reply makes the WebView load the destination on the origin.
        assertEquals("$origin/overview", shadowOf(web).lastLoadedUrl)
        idle(200)
        // After 200 ms the test completes the app's last evaluateJavascript call with "true". The
        // native form and its busy button must then be gone.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        idle()
        onNodeWithText(HostedAuthCopy.PASSWORD).assertDoesNotExist()
        onNodeWithText(HostedAuthCopy.SUBMIT_BUSY).assertDoesNotExist()
    } }

    @Test fun offlineRetriesAndSignsOut() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        start()
        // Without page() or a ready message, advancing 31 seconds brings up the offline screen.
        idle(31_000)
        onNodeWithText("Try again").performClick()
        idle()
        onNodeWithText(HostedAuthCopy.SUBMIT_BUSY).assertExists()
        // Try again reloads the overview and shows the busy button again.
        assertEquals("$origin/overview", shadowOf(web).lastLoadedUrl)
        idle(31_000)
        onNodeWithText("Sign out on this device").performClick()
        // Signing out, then 6 seconds later, the native password form is back.
        idle(6_000)
        onNodeWithText(HostedAuthCopy.PASSWORD).assertExists()
    } }

    @Test fun appLinkOpensItsPathAndDestroyReleasesTheView() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        start()
        // An app link's path and query load on the origin as they stand.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$origin/chat?compose=1")))
        assertEquals("$origin/chat?compose=1", shadowOf(web).lastLoadedUrl)
        // Captured before destroy, because web searches the live hierarchy and afterwards might
        // find nothing.
        val view = web
        controller.pause().stop().destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
    } }

    @Test fun storageDownloadGoesToDownloads() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        start()
        // Arguments are the URL, an empty user agent, no content disposition, the MIME type and a
        // length of 3 bytes.
        shadowOf(web).downloadListener.onDownloadStart("https://files.blob.vercel-storage.com/report.pdf?sig=1", "", null, "application/pdf", 3)
        val manager = shadowOf(controller.get().getSystemService(DownloadManager::class.java))
        val saved = File(shadowOf(manager.getRequest(0)).destination.path!!)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.parentFile)
        // Only the name's prefix is checked, so the extension is left to the app.
        assertTrue(saved.name, saved.name.startsWith("report."))
    } }

    @Test fun popupOpensAndCloses() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        start()
        page("$origin/overview")
        // The transport in the message's obj is what onCreateWindow fills with the new view.
        // Returning true means the window was accepted.
        val opened = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, opened))
        idle()
        // The popup joins the hierarchy after the main WebView, so it is the last one found.
        val popup = webViews().last()
        page("$origin/help", popup)
        // The popup's URL is shown as text, and back closes the popup and destroys its view.
        onNodeWithText("$origin/help").assertExists()
        onNodeWithText("◀ Back").performClick()
        idle()
        onNodeWithText("$origin/help").assertDoesNotExist()
        assertTrue(shadowOf(popup).wasDestroyCalled())
    } }
}
