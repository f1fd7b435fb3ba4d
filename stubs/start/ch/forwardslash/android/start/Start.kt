/*
 * The start's host part: there is no Android device here, so the start runs MainActivity under
 * Robolectric with the backend stand-in serving it, composes its content headless with Compose
 * Desktop's test scene, prints the texts on screen and writes a PNG of it to
 * target/start-<variant>.png. No page script runs in Robolectric's WebView, so for the live
 * variant the start plays the portal's redirect to its sign-in page, as the page would; the
 * legacy start signs in when given an account.
 * Run: see the README (mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false).
 */
package ch.forwardslash.android.start

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.MainActivity
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.waitFor
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = onAndroidMainThread {
        runComposeUiTest {
            AndroidKeyStoreStandIn.install()
            StandInServer.ensureStarted()
            // Animations off, as for device UI tests: the welcome hero's frame loop never idles.
            Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            setContent { activity.composeContent!!() }
            settle()
            webView(activity.window.decorView)?.let { web ->
                shadowOf(web).performSuccessfulPageLoadClientCallbacks()
                web.loadUrl("https://${if (BuildConfig.IS_DEV) "dev." else ""}portal.example/signin")
            }
            settle()
            // The legacy start can sign in: -Dstart.email=... -Dstart.password=... (README).
            System.getProperty("start.email")?.takeIf { BuildConfig.LEGACY_NATIVE_CRM }?.let { email ->
                onNodeWithText("Email").performTextInput(email)
                onNodeWithText("Password").performTextInput(System.getProperty("start.password").orEmpty())
                onNodeWithText("Sign in").performClick()
                waitFor("the sign-in") { onAllNodes(hasText("Sign in") and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
                settle()
            }
            println("== ${BuildConfig.FLAVOR} start: texts on screen ==")
            texts(onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            val png = File("target/start-${BuildConfig.FLAVOR}.png")
            ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", png)
            println("== screenshot: ${png.absolutePath} ==")
        }
    }

    /** Lets the main looper, the composition and the stand-in server's replies settle. */
    private fun ComposeUiTest.settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        Thread.sleep(50)
    }

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[field] $it" },
        ).filter { it.isNotBlank() } + node.children.flatMap(::texts)
}
