package ch.forwardslash.android.contacts

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseContactPage
import ch.forwardslash.android.waitFor
import java.util.UUID

/** Creates a contact through the app's API and reads it back as the list shows it. */
internal fun ForwardslashApi.seedContact(name: String, email: String? = null, status: String = "Potential", companyId: String? = null): CrmContact {
    val id = createContact(name, null, status, UUID.randomUUID().toString(), email, null, companyId).body!!.getJSONObject("data").getJSONObject("contact").getString("id")
    return (parseContactPage(listContacts(search = name)) as ContactPageResult.Ready).page.contacts.single { it.id == id }
}

/** Clicks the last clickable node with this text (a dialog's button sits after the screen's own). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String, substring: Boolean = false, first: Boolean = false) {
    val matcher = hasText(text, substring) and hasClickAction() and isEnabled()
    waitFor(text) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    if (!mainClock.autoAdvance) mainClock.advanceTimeBy(500) // lets menus and dialogs finish moving in
    onAllNodes(matcher).let { it[if (first) 0 else it.fetchSemanticsNodes().size - 1] }.performClick()
    if (!mainClock.autoAdvance) mainClock.advanceTimeBy(500)
}

/** The text field labelled so (not a row that shows the same word). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))
