/*
 * Exercises the portable page document on the pages screen. A JSON document built here is written
 * to a temp file, passed to the app through a simulated system file picker, validated by the
 * server, and confirmed either as a new page or as a replacement. An export is captured in an
 * in-memory stream and parsed. The pick helper bridges UI taps and Robolectric's record of started
 * activities, so each test clicks through the panel, lets pick answer the picker, and waits for
 * each status text before the next step.
 */
package ch.forwardslash.android.pages

import android.app.Activity
import ch.forwardslash.android.signedInApi
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.start.onAndroidMainThread
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The portable page document: import a file as a new page, export a page's document and replace it.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageDocumentsTest {
    /**
     * Builds a version-2 forwardslash.page document with two slides: a hero whose heading is the
     * title, and a text slide with the given heading and empty text. Those two slides are why an
     * imported page reads as 2 sections.
     */
    private fun document(title: String, heading: String) = JSONObject().put("schema", "forwardslash.page").put("version", 2)
        .put("page", JSONObject().put("title", title).put("slug", "autumn-offer").put("slides", JSONArray()
            .put(JSONObject().put("key", "s1").put("type", "hero").put("config", JSONObject().put("v", 2).put("kind", "hero")
                .put("layout", "center").put("slots", JSONObject().put("heading", title))))
            .put(JSONObject().put("key", "s2").put("type", "text").put("config", JSONObject().put("v", 2).put("kind", "text")
                .put("layout", "left").put("slots", JSONObject().put("heading", heading).put("text", "")))))).toString()

    private fun file(text: String) = Uri.fromFile(File.createTempFile("page", ".json").apply { writeText(text) })

    /**
     * Taps open (again each second: a tap while the panel reads is ignored) until the panel opens the
     * system file picker, within ten seconds, and answers it with uri.
     */
    private fun ComposeUiTest.pick(activity: ComponentActivity, open: String, uri: Uri) {
        // The ten-second deadline is checked on every pass, before anything else.
        val end = System.currentTimeMillis() + 10_000
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        var next = 0L
        while (started == null) {
            check(System.currentTimeMillis() < end) { "No file picker opened" }
            // Taps again only once the one-second window has passed, so an ignored tap is repeated
            // without flooding the panel.
            if (System.currentTimeMillis() > next) { click(open); next = System.currentTimeMillis() + 1_000 }
            // Runs main-looper work due within 10 ms and advances one Compose frame, so the
            // click's effects, including a picker launch, can land before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            mainClock.advanceTimeByFrame()
            // Robolectric records each launched activity; null means no picker has started yet, so
            // the loop goes round again.
            started = shadowOf(activity).nextStartedActivityForResult
        }
        // Replies to the recorded picker intent with RESULT_OK and uri, so the result reaches the
        // launcher that asked for it as if the user had chosen that file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun importsADocumentAsANewPage() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val activity = showPages(api)
        waitForText("There are no pages in this workspace.")
        click("Portable page document")
        // The file holds a page titled Autumn offer with a Harvest prices section.
        pick(activity, "Import draft", file(document("Autumn offer", "Harvest prices")))
        waitForText("Selected file retained for this original Page. Validate it before import.")
        click("Validate")
        waitForText("The server validated this exact selected file.")
        click("Review staged creation")
        waitForText("Import new Page?")
        click("Confirm")
        // The imported page opens.
        waitForText("Draft · 2 sections")
        // Harvest prices comes from the second slide, which shows that the document's content, not
        // just its title, reached the new page.
        waitForText("Harvest prices")
    } }

    @Test fun exportsAndReplacesAPagesDocument() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // The page starts from slidePage's content, and the exported heading is checked against it
        // below.
        val activity = showPages(api, slidePage("Spring offer"))
        click("Portable page document")
        // The document is read first; Export is tapped later, through pick.
        click("Read document")
        // The document the user creates in the picker.
        val target = Uri.parse("content://documents/page-document.json")
        val exported = ByteArrayOutputStream()
        // Robolectric's shadow resolver routes whatever the app writes to target into exported, so
        // the saved bytes can be parsed below.
        shadowOf(activity.contentResolver).registerOutputStream(target, exported)
        pick(activity, "Export", target)
        waitForText("Verified Page document saved.")
        // Decodes the export as UTF-8 and reads slides[1].config.slots.heading, the second slide's
        // heading.
        assertEquals("Why us", JSONObject(exported.toString(Charsets.UTF_8)).getJSONObject("page").getJSONArray("slides")
            .getJSONObject(1).getJSONObject("config").getJSONObject("slots").getString("heading"))
        // Uses the same two-slide document as the import test, so once the replacement is
        // confirmed both its title and its section heading must show.
        pick(activity, "Review file", file(document("Autumn offer", "Harvest prices")))
        waitForText("Selected file retained for this original Page. Validate it before import.")
        click("Validate")
        waitForText("The server validated this exact selected file.")
        click("Review staged replacement")
        waitForText("Replace whole Page content?")
        click("Confirm")
        waitForText("Harvest prices")
        waitForText("Autumn offer")
    } }
}
