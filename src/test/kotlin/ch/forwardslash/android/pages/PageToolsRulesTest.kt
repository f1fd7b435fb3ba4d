package ch.forwardslash.android.pages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.contacts.seedContact
import ch.forwardslash.android.data.parseNativePageRecipients
import ch.forwardslash.android.modules.seed
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.start.onAndroidMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the page tool panels rest on: review before sending, changes made elsewhere, absent pages, local checks. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageToolsRulesTest {
    // Nothing is sent until the reviewed generation is confirmed; Back leaves the page without links.
    @Test fun sendsNoLinksUntilTheReviewIsConfirmed() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        api.seedContact("Ada Lovelace", "ada@example.com")
        showPages(api, id)
        click("Recipient links and personalization")
        click("Search contacts")
        waitForText("Ada Lovelace")
        onAllNodes(isToggleable())[0].performScrollTo().performClick()
        click("Generate / update recipient links")
        waitForText("Confirm recipient change")
        click("Back")
        waitFor(hasText("Confirm recipient change"), gone = true)
        assertEquals(0, parseNativePageRecipients(api.getPageRecipients(id), id)!!.recipients.size)
    } }

    // A link changed elsewhere after review is refused (409) before the revoke is sent; it stays live.
    @Test fun refusesARevokeOfALinkChangedElsewhere() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        val server = StandInServer.ensureStarted()
        val link = server.op("pageRecipient", WS, id, api.seedContact("Ada Lovelace", "ada@example.com").id)!!
        showPages(api, id)
        click("Recipient links and personalization")
        waitForText("Live link · 0 recorded views")
        click("Revoke")
        waitForText("Confirm recipient change")
        server.op("pageRecipientView", WS, link)
        click("Confirm")
        waitForText("The original related Page source changed or could not be verified. No request was sent.")
        assertFalse(parseNativePageRecipients(api.getPageRecipients(id), id)!!.recipients.single().revoked)
    } }

    // A page deleted elsewhere reads as absent (404): its links are no longer shown.
    @Test fun dropsTheLinksOfAPageThatIsGone() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        val server = StandInServer.ensureStarted()
        server.op("pageRecipient", WS, id, api.seedContact("Ada Lovelace", "ada@example.com").id)
        showPages(api, id)
        click("Recipient links and personalization")
        waitForText("Live link · 0 recorded views")
        server.op("pageGone", WS, id)
        click("Refresh", 1)
        waitForText("This page could not be found.")
        waitFor(hasText("Live link · 0 recorded views"), gone = true)
    } }

    // Personal video content must be a secure address: the review is refused locally.
    @Test fun refusesAnInsecureVideoAddress() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        StandInServer.ensureStarted().op("pageRecipient", WS, id, api.seedContact("Ada Lovelace", "ada@example.com").id)
        showPages(api, id)
        click("Recipient links and personalization")
        click("Personal content")
        click("Content: Text")
        click("Video")
        onNode(hasSetTextAction() and hasText("Image public ID")).performTextInput("http://media.example/hello.mp4")
        click("Review")
        waitForText("Enter valid personal text or a secure video address.")
        waitFor(hasText("Confirm recipient change"), gone = true)
    } }

    // An image over 512 KB is refused when it is read; nothing can be uploaded.
    @Test fun refusesAnOversizedImage() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val activity = showPages(api, page("Spring offer"))
        Robolectric.setupContentProvider(PageToolsTest.ImageProvider::class.java, "pages.test")
        val file = Uri.parse("content://pages.test/large.png")
        shadowOf(activity.contentResolver).registerInputStream(file, ByteArray(600 * 1024).inputStream())
        click("Upload page image")
        click("Choose image")
        waitForIdle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        waitForText("Choose a nonempty image no larger than 512 KB.")
        waitFor(hasText("Confirm upload"), gone = true)
    } }

    // A workspace domain verified for pages cannot be offered: the domain check matches a blanked
    // pattern, so the registry reads as unreadable and nothing can be attached.
    @Test fun aWorkspaceDomainIsNotOfferedForAPage() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        seed("domains", """{"domain":"example.org","status":"verified","uses":[{"domainId":"x","use":"pages","status":"verified"}]}""")
        showPages(api, page("Spring offer"))
        click("Custom domain")
        waitForText("Verified workspace domain choices could not be refreshed.")
        waitFor(hasText("Choose verified domain") and androidx.compose.ui.test.isNotEnabled())
    } }
}
