package ch.forwardslash.android.pages

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.onAndroidMainThread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A draft page of v2 sections (a hero and a text section headed "Why us"), as the page builder writes it. */
internal fun slidePage(title: String): String = StandInServer.ensureStarted().op("slidePage", WS, "usr-plain", title)!!

// The page workspace's panels, opened from the page detail: each change is reviewed, sent once and read back.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageWorkspaceTest {
    @Test fun editsASectionAfterReview() = onAndroidMainThread { runComposeUiTest {
        val api = signedInApi()
        showPages(api, slidePage("Spring offer"))
        waitForText("text / left")
        click("Edit slide", 1)
        waitForText("Edit text section")
        onNode(hasSetTextAction() and hasText("Why us")).performTextReplacement("Why we ship")
        click("Review")
        waitForText("heading: Why we ship")
        click("Confirm save")
        waitForText("Why we ship")
        // The write is read back and released: the page takes changes again.
        waitFor(hasText("Edit slide") and isEnabled(), 2)
    } }
}
