/*
 * Drives the Webhooks and Templates settings and checks the stored result through
 * parseNativeWebhooks and parseNativeTemplateLibrary. The webhook test has an http endpoint
 * refused, creates two https hooks, marks the first as failing, re-enables it and deletes one,
 * leaving one active hook with no failures. The library test creates a template and a snippet,
 * renames and previews the template, then deletes the snippet after a failed first attempt.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import ch.forwardslash.android.data.parseNativeTemplateLibrary
import ch.forwardslash.android.data.parseNativeWebhooks
import ch.forwardslash.android.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Webhooks, templates and snippets, from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LibrarySettingsTest {
    @Test fun createsReenablesAndDeletesWebhooks() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Webhooks")
        // The endpoint uses http, so the request is refused and the screen asks for a refresh
        // before any change.
        type("HTTPS endpoint", "http://hooks.example/plain")
        // The first event toggle is switched on, so the review has an event selected.
        onAllNodes(isToggleable())[0].performClick()
        click("Review new webhook")
        click("Confirm")
        see("Refresh and review this webhook before changing it.")
        listOf("https://hooks.example/one", "https://hooks.example/two").forEach { url ->
            click("Refresh")
            see("New webhook")
            type("HTTPS endpoint", url)
            // The chosen events stay selected after a refused request and clear after a create.
            if (onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isEmpty()) onAllNodes(isToggleable())[0].performClick()
            click("Review new webhook")
            click("Confirm")
            see("Webhook created.")
            see("New signing secret")
        }
        see("https://hooks.example/one")
        // The hook whose URL ends in /one is picked, and its id lets the server mark it as
        // failing.
        val first = parseNativeWebhooks(api.getNativeWebhooks())!!.items.first { it.url.endsWith("/one") }
        StandInServer.op("webhookFailing", "ws-plain", first.id)
        click("Refresh")
        click("Re-enable")
        click("Confirm")
        see("Webhook enabled and failure state cleared.")
        click("Delete")
        click("Confirm")
        see("Webhook deleted.")
        // One hook remains, and it is active with no failures.
        assertEquals(listOf(true), parseNativeWebhooks(api.getNativeWebhooks())!!.items.map { it.active && it.failureCount == 0 })
    }

    @Test fun createsUpdatesPreviewsAndDeletesTemplatesAndSnippets() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Templates")
        // The kind filter's "Email" is enabled at once; the new-draft "Email" only after the load.
        see("No matching library content.")
        click("Email")
        type("Name", "Alpha welcome")
        type("Subject (templates only)", "Hello {{contact.name}}")
        type("Body", "Hi there")
        click("Review save")
        click("Create")
        see("Library content saved. This does not send a message.")
        see("Alpha welcome")
        click("Snippet")
        type("Name", "Zed sign-off")
        type("Body", "Regards")
        click("Review save")
        click("Create")
        see("Zed sign-off")
        see("Alpha welcome")
        click("Edit")
        type("Name", "Alpha greeting")
        click("Review save")
        click("Save")
        see("Alpha greeting")
        click("Preview")
        // The preview fills {{contact.name}} with the sample contact's name.
        see("Hello Sample contact")
        // A delete carries no replay key: after an unanswered one it is sent again only against a fresh read.
        StandInServer.op("failNextSnippetDelete")
        click("Delete")
        click("Save")
        see("Destructive submission pending")
        // Submitting against the current snapshot completes the deletion, so no snippet remains
        // and the only template is the renamed one.
        click("Submit current snapshot")
        see("Snippet deletion acknowledged.")
        assertEquals(emptyList<Any>(), parseNativeTemplateLibrary(api.getNativeTemplateLibrary("snippet"), "ws-plain", "snippet"))
        assertEquals(listOf("Alpha greeting"), parseNativeTemplateLibrary(api.getNativeTemplateLibrary("template"), "ws-plain", "template")!!.map { it.name })
    }
}
