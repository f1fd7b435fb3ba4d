package ch.forwardslash.android.pages

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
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
import ch.forwardslash.android.data.parseNativePageDetail
import ch.forwardslash.android.data.parseNativePageRecipients
import ch.forwardslash.android.data.parseNativePageSubmissions
import ch.forwardslash.android.modules.openModule
import ch.forwardslash.android.modules.seed
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.start.onAndroidMainThread
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page detail's tool panels, each opened from the page as the screen shows it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageToolsTest {
    @Test fun showsAPagesAnalytics() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        val server = StandInServer.ensureStarted()
        // Three views are seeded: two from visitor v1 and one from v2, lasting 3000, 1000 and 2000
        // ms. Two fall on the later day, two carry the news referrer, and one carries an empty
        // referrer.
        server.op("pageView", WS, id, "2026-12-14", "https://news.example/", "v1", "3000")
        server.op("pageView", WS, id, "2026-12-15", "https://news.example/", "v1", "1000")
        server.op("pageView", WS, id, "2026-12-15", "", "v2", "2000")
        // One delivered submission gives Submissions: 1.
        server.op("pageSubmission", WS, id, "delivered")
        // From the legacy start: the shell's drawer, the page list, the page, its analytics.
        openModule(api, "Pages")
        click("Edit page")
        click("Page analytics")
        waitForText("Views: 3")
        // v1 is counted once, so three views give two unique visitors.
        waitForText("Unique visitors: 2")
        // (3000 + 1000 + 2000) / 3 = 2000 ms.
        waitForText("Average recorded duration: 2000 ms")
        waitForText("Submissions: 1")
        // The later day holds the second and third views, so it shows 2; the empty referrer string
        // is listed as (empty referrer).
        waitForText("2026-12-15: 2")
        waitForText("https://news.example/: 2")
        waitForText("(empty referrer): 1")
    } }

    /** Answers the chosen image's type, as a document provider does. */
    class ImageProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers image/png for any uri; this is the type the panel reports for the chosen file.
         */
        override fun getType(uri: Uri) = "image/png"
        /**
         * Queries return no cursor and writes change nothing, because the image's bytes come from
         * the stream registered on the shadow resolver.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    // The chosen image is reviewed, then stored; its address goes into the settings draft as the logo, and the
    // settings dialog opens to review it.
    @Test fun uploadsAPageImage() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val activity = showPages(api, page("Spring offer"))
        Robolectric.setupContentProvider(ImageProvider::class.java, "pages.test")
        val file = Uri.parse("content://pages.test/logo.png")
        // Six bytes are served for the file, matching the 6 bytes the panel reports.
        shadowOf(activity.contentResolver).registerInputStream(file, byteArrayOf(-119, 80, 78, 71, 13, 10).inputStream())
        click("Upload page image")
        click("Choose image")
        // Lets the Choose image tap launch the picker before its recorded intent is read.
        waitForIdle()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Replies to that picker intent with RESULT_OK and the file's uri, as if the user had
        // picked it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        waitForText("image/png · 6 bytes selected")
        click("Confirm upload")
        waitForText("Upload page image?")
        click("Upload")
        // Storing the image leaves the page unchanged; the settings draft still has to be reviewed
        // and saved.
        waitForText("Image stored · image/png · 6 bytes. Review and save page settings to use it.")
        click("Review in settings")
        // Settings area: General marks that the settings dialog opened.
        waitForText("Settings area: General")
    } }

    // Only clean, active images are offered; the chosen one becomes the hero's background once the change is confirmed.
    @Test fun picksALibraryImageForASection() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        // Shared by both assets, which differ only in name, url and lifecycleState, so Old photo
        // missing from the search shows that the archived asset is filtered out.
        val image = """"mimeType":"image/png","isDecorative":false,"altText":"The team","scanState":"clean""""
        seed("brand_assets", """{"name":"Team photo","url":"https://media.example/team.png",$image,"lifecycleState":"active"}""")
        seed("brand_assets", """{"name":"Old photo","url":"https://media.example/old.png",$image,"lifecycleState":"archived"}""")
        showPages(api, id)
        // The first Edit opens the hero, which is read back below as the page's first block.
        click("Edit")
        waitForText("Workspace image library")
        click("Search and select")
        waitForText("Team photo")
        waitFor(hasText("Old photo"), gone = true)
        click("Team photo")
        click("Review")
        click("Confirm")
        waitFor(hasText("Edit Hero"), gone = true)
        // Waiting for Edit to be enabled again holds the read-back until the screen has settled
        // after the confirm.
        waitFor(hasText("Edit") and androidx.compose.ui.test.isEnabled())
        val hero = parseNativePageDetail(api.getNativePage(id), id)!!.blocks.first()
        // The hero's config JSON holds the chosen asset's url under image.url.
        assertEquals("https://media.example/team.png", JSONObject(hero.config).getJSONObject("image").getString("url"))
    } }

    // A contact section's destination list is chosen from the workspace's contact lists and saved after review.
    @Test fun picksAReferenceForASection() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        // The added contact section is read back as blocks[1] and is reached through the second
        // Edit, index 1.
        StandInServer.ensureStarted().op("pageSection", WS, id, "contact")
        // Both lists share these fields, so both show as hand-picked and only their names tell
        // them apart.
        val list = """"entity":"contact","filter":null,"pinned":true,"sort":0,"ownerId":"usr-plain","version":1"""
        val listId = seed("saved_lists", """{"name":"Spring leads",$list}""")
        seed("saved_lists", """{"name":"Newsletter",$list}""")
        showPages(api, id)
        click("Edit", 1)
        waitForText("Destination contact list")
        click("Search and select")
        waitForText("Newsletter · hand-picked")
        click("Spring leads · hand-picked")
        click("Review")
        click("Confirm")
        waitFor(hasText("Edit Contact"), gone = true)
        waitFor(hasText("Edit") and androidx.compose.ui.test.isEnabled(), 2)
        val section = parseNativePageDetail(api.getNativePage(id), id)!!.blocks[1]
        // The section's config stores the chosen list's id under listId, the same id seed answered
        // for Spring leads.
        assertEquals(listId, JSONObject(section.config).getString("listId"))
    } }

    // The domain and the workspace's verified domains are read; with none eligible nothing can be attached.
    @Test fun showsAPagesCustomDomain() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api, page("Spring offer"))
        click("Custom domain")
        waitForText("No custom domain is attached.")
        click("Choose verified domain")
        // With no verified domain in the workspace, the attach button stays disabled after the
        // chooser opens.
        waitFor(hasText("Attach and show DNS instructions") and androidx.compose.ui.test.isNotEnabled())
    } }

    // Links for two contacts, personal text for one, then that one revoked.
    @Test fun generatesPersonalizesAndRevokesRecipientLinks() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        api.seedContact("Ada Lovelace", "ada@example.com")
        api.seedContact("Grace Hopper", "grace@example.com")
        showPages(api, id)
        click("Recipient links and personalization")
        click("Search contacts")
        waitForText("Grace Hopper")
        // The first two toggleable rows are selected, each scrolled into view before it is
        // pressed.
        onAllNodes(isToggleable())[0].performScrollTo().performClick()
        onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // The count confirms both selections against the stated limit of 1,000.
        waitForText("2 selected (maximum 1,000)")
        click("Generate / update recipient links")
        waitForText("Confirm recipient change")
        click("Confirm")
        // Recording links sends no message, as the status says, and each new link starts live with
        // no views.
        waitForText("Recipient links recorded. This does not send a message.")
        waitForText("Live link · 0 recorded views")
        click("Personal content")
        onNode(hasSetTextAction() and hasText("Message")).performTextInput("Welcome back")
        click("Review")
        click("Confirm")
        // Matched as a substring, so whatever follows this prefix in the status does not matter.
        waitForText("Personal content recorded", substring = true)
        waitForText("Personal text: Welcome back")
        click("Revoke")
        click("Confirm")
        waitForText("Recipient link revoked.")
        waitForText("Revoked · 0 recorded views")
        // In the server's order the first link is the one personalized and then revoked: it alone
        // is revoked and holds Welcome back, and the other link is left untouched.
        val links = parseNativePageRecipients(api.getPageRecipients(id), id)!!.recipients
        assertEquals(2, links.size)
        assertEquals(listOf(true, false), links.map { it.revoked })
        assertEquals("Welcome back", links[0].personal?.value)
    } }

    // The retry is reviewed, then refused before it is sent: the command's stored form keeps the
    // submission's id under a blanked key, so the check before sending cannot read it back.
    @Test fun aSubmissionRetryStopsBeforeItIsSent() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        // A failed submission gives the panel a Retry to offer.
        StandInServer.ensureStarted().op("pageSubmission", WS, id, "failed")
        showPages(api, id)
        click("Review submissions")
        click("Retry")
        click("Requeue")
        waitForText("The original related Page source changed or could not be verified. No request was sent.")
        val row = parseNativePageSubmissions(api.getPageSubmissions(id), id)!!.rows.single()
        // The row's delivery stays failed, which confirms the requeue never reached the server.
        assertEquals("failed", row.delivery.state)
    } }
}
