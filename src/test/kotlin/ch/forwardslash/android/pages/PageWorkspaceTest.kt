package ch.forwardslash.android.pages

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.start.onAndroidMainThread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A draft page of v2 sections (a hero, a text section headed "Why us", then a default section of each kind), as the page builder writes it. */
internal fun slidePage(title: String, vararg kinds: String): String = StandInServer.ensureStarted().op("slidePage", WS, "usr-plain", title, *kinds)!!

// The page workspace's panels, opened from the page detail: each change is reviewed, sent once and read back.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageWorkspaceTest {
    @Test fun editsASectionAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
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

    @Test fun addsASectionAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api, slidePage("Spring offer"))
        click("Add slide")
        waitForText("New v2 section")
        click("Kind: Text")
        click("Logos")
        click("Review creation")
        waitForText("Create default logos section after", substring = true)
        click("Create original request")
        waitForText("3. Logostrip")
        waitForText("logos / row")
    } }

    @Test fun appliesAThemeAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api, slidePage("Spring offer"))
        click("Theme")
        click("Theme preset: Mono")
        click("Sunrise")
        click("Review")
        waitForText("Theme: sunrise. Keep the saved brand colour.")
        click("Send")
        waitFor(hasText("Send"), gone = true)
        // The page is read again with its new theme; a tap during that read opens nothing.
        waitFor(hasText("Rename") and isEnabled())
        repeat(3) { if (onAllNodes(hasText("Page theme")).fetchSemanticsNodes().isEmpty()) { click("Theme"); mainClock.advanceTimeBy(500) } }
        waitForText("Theme preset: Sunrise")
    } }

    @Test fun changesAVideosFlagsAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api, slidePage("Spring offer", "video"))
        click("Video flags")
        waitForText("Video settings")
        // Autoplay: Off, On; player controls: Off, On.
        waitForText("Saved choice: false")
        click("On", 0)
        waitFor(hasText("Saved choice: true"), 2)
        click("Save")
        waitForText("autoplay: true")
        click("Publish")
        // Acknowledged video settings are confirmed by a second, separately begun read of the page.
        waitForText("video-settings: acknowledged. Original Page", substring = true)
        click("Cancel")
        // The screen's own reload may or may not be one of the two reads, so verify until the request is released.
        repeat(3) { if (onAllNodes(hasText("Retained Page request")).fetchSemanticsNodes().isNotEmpty()) {
            click("Verify acknowledged write")
            runCatching { waitFor(hasText("Retained Page request"), gone = true) }
        } }
        waitFor(hasText("Retained Page request"), gone = true)
        // Read back: autoplay and player controls are both on, the personal slot stays off.
        click("Video flags")
        waitFor(hasText("Saved choice: true"), 2)
        waitFor(hasText("Saved choice: false"))
    } }

    @Test fun changesBookingSettingsAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = slidePage("Spring offer", "book")
        showPages(api, id)
        click("Booking")
        waitForText("book settings")
        onNode(hasSetTextAction() and hasText("Your booking is confirmed.")).performTextReplacement("See you soon.")
        val meeting = StandInServer.ensureStarted().op("meetingType", WS, "Intro call", "published")!!
        click("Load meetings")
        click("Intro call ($meeting)")
        click("Save")
        waitForText("Save original booking settings?")
        waitForText("successMessage: See you soon.")
        click("Save")
        waitFor(hasText("Save original booking settings?"), gone = true)
        waitFor(hasText("Rename") and isEnabled())
        val booking = api.getNativePage(id).body!!.getJSONObject("data").getJSONArray("blocks").getJSONObject(2)
        assertEquals("See you soon.", booking.getJSONObject("config").getString("successMessage"))
        assertEquals(meeting, booking.getJSONObject("config").getString("meetingTypeId"))
    } }
}

// The rules the workspace writes rest on: a change reviewed against a section that changed since is
// not sent; a request whose outcome is unknown is held until it is recovered exactly or released.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageWorkspaceHoldsTest {
    private fun ComposeUiTest.reviewHeading(heading: String) {
        waitForText("text / left")
        click("Edit slide", 1)
        onNode(hasSetTextAction() and hasText("Why us")).performTextReplacement(heading)
        click("Review")
    }

    private fun textSection(id: String) = StandInServer.ensureStarted().op("slideSection", WS, id)!!

    @Test fun refusesASectionThatChangedAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = slidePage("Spring offer")
        showPages(api, id)
        reviewHeading("Why we ship")
        StandInServer.ensureStarted().op("slideHeading", WS, textSection(id), "Changed elsewhere")
        click("Confirm save")
        waitForText("The original Page section is unavailable, replaced or different. No request was sent.")
    } }

    @Test fun keepsASectionCreationOpenWhenThePageChangedAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = slidePage("Spring offer")
        showPages(api, id)
        click("Add slide")
        click("Review creation")
        StandInServer.ensureStarted().op("pageTitle", WS, id, "Renamed elsewhere")
        click("Create original request")
        waitForText("The original Page section is unavailable, replaced or different. No request was sent.")
    } }

    @Test fun recoversAnUnknownRequestExactly() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api, slidePage("Spring offer"))
        reviewHeading("Why we ship")
        StandInServer.ensureStarted().op("pageOutage", WS)
        click("Confirm save")
        waitForText("slide: unknown. Original Page", substring = true)
        click("Discard")
        // Other page changes wait while the request is held.
        waitFor(hasText("Rename") and isEnabled(), gone = true)
        click("Recover the unknown request exactly")
        waitForText("Why we ship")
        waitFor(hasText("Retained Page request"), gone = true)
    } }

    @Test fun releasesAHeldRequestAfterReadingItsOutcome() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = slidePage("Spring offer")
        showPages(api, id)
        reviewHeading("Why we ship")
        StandInServer.ensureStarted().op("pageOutage", WS)
        click("Confirm save")
        waitForText("Retained Page request")
        click("Discard")
        StandInServer.ensureStarted().op("slideHeading", WS, textSection(id), "Changed elsewhere")
        click("Read outcome")
        waitForText("Changed elsewhere")
        click("Release review barrier")
        waitForText("Release the local review barrier?")
        click("Release lease")
        // A released request is closed by one more read of its page.
        waitForText("slide: released. Original Page", substring = true)
        click("Verify acknowledged write")
        waitFor(hasText("Retained Page request"), gone = true)
        waitFor(hasText("Rename") and isEnabled())
    } }
}
