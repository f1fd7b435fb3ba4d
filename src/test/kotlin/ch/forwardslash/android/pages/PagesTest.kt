package ch.forwardslash.android.pages

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.start.onAndroidMainThread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @Test fun listsPagesAndOpensOne() = onAndroidMainThread { runComposeUiTest {
        val api = signedInApi()
        page("Spring offer")
        page("Webinar")
        showPages(api)
        waitForText("Spring offer")
        waitForText("Webinar")
        click("Edit page", 1)
        waitForText("Draft · 1 sections")
        waitForText("Spring offer")
        waitForText("1. Hero")
    } }
}
