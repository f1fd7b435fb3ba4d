/*
 * Shows one page of a campaign's recipients from state holders the caller owns, and never fetches
 * anything itself. It reads the page, error and loading states. It writes only the cursor, the
 * cursor history and a reload counter, so changing those is how it asks for different data. The
 * cursor history acts as a stack, so the Previous and Next buttons must push and pop it in step
 * with the cursor.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import ch.forwardslash.android.data.CampaignDeliveryRecipient
import ch.forwardslash.android.data.CampaignRecipientsPage
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseCampaignRecipientsPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The states are passed as holders rather than values so the button handlers can write back into
 * them.
 */
@Composable
private fun CampaignRecipientsContent(
    campaignName: String,
    pageState: MutableState<CampaignRecipientsPage?>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    cursorHistoryState: MutableState<List<String?>>,
    cursorState: MutableState<String?>,
    reloadState: MutableState<Int>,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Campaign recipients",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = campaignName,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The linked page title comes from the loaded page, so it stays hidden until the first
        // page arrives.
        pageState.value?.pageTitle?.let { pageTitle ->
            Text(
                text = "Linked page: $pageTitle",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The error banner sits above any page already shown rather than replacing it.
        errorState.value?.let {
            FsBanner(message = it, isError = true)
        }

        // The spinner appears only on the first load, when there is no page yet. On later loads
        // the old page stays visible while its buttons are disabled.
        if (loadingState.value && pageState.value == null) {
            CircularProgressIndicator()
        }

        val page = pageState.value
        if (page != null) {
            if (page.recipients.isEmpty()) {
                FsEmptyState(
                    title = "No recipients",
                    detail = "The CRM returned no delivery records for this campaign.",
                )
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Items are keyed by recipient id, so ids must be unique within a page or
                    // LazyColumn throws.
                    items(
                        count = page.recipients.size,
                        key = CampaignRecipientItemKey({ (it as CampaignDeliveryRecipient).id }, page.recipients),
                        contentType = CampaignRecipientContentType({ null }, page.recipients),
                    ) { index -> ItemContent(page.recipients, page).invoke(this, index) }
                }
            }

            // Paging: the history stack holds the cursors of earlier pages
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = {
                        if (cursorHistoryState.value.isNotEmpty()) {
                            // Pops the last saved cursor. After visiting pages with cursors null,
                            // "a" and "b", the history is [null, "a"]; Previous sets the cursor to
                            // "a" and leaves [null].
                            cursorState.value = cursorHistoryState.value.last()
                            cursorHistoryState.value = cursorHistoryState.value.dropLast(1)
                        }
                    },
                    enabled = cursorHistoryState.value.isNotEmpty() && !loadingState.value,
                ) {
                    PreviousLabel()
                }
                TextButton(
                    onClick = {
                        page.nextCursor?.let { next ->
                            cursorHistoryState.value = cursorHistoryState.value + cursorState.value
                            // The current cursor, null for the first page, is pushed before it is
                            // replaced, so Previous can always step back to the first page.
                            cursorState.value = next
                        }
                    },
                    enabled = page.nextCursor != null && !loadingState.value,
                ) {
                    NextLabel()
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Incrementing gives each press a distinct value while the cursor stays unchanged,
            // asking for the same page again.
            TextButton(
                onClick = { reloadState.value += 1 },
                enabled = !loadingState.value,
            ) { ReloadLabel() }
            // Dismiss stays enabled even while loading.
            TextButton(onClick = onDismiss) {
                DismissLabel()
            }
        }
    }
}

/** One delivery record: address, status and its engagement counts. */
@Composable
internal fun RecipientCardContent(recipient: CampaignDeliveryRecipient, page: CampaignRecipientsPage) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(recipient.email, style = MaterialTheme.typography.bodyMedium)
        Text(
            "${recipient.status} · ${recipient.opens} opens · ${recipient.clicks} clicks" +
                if (page.pageTitle != null) " · ${recipient.pageViewCount} page views · ${recipient.pageConversionCount} conversions" else "",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun RowScope.NextLabel() = Text("Next")

@Composable
private fun RowScope.ReloadLabel() = Text("Reload")

@Composable
private fun RowScope.DismissLabel() = Text("Close")

/**
 * Loads the page at the cursor (again whenever reload changes) with getCampaignRecipients and shows
 * it in CampaignRecipientsContent, which steps the cursor.
 */
@Composable
fun CampaignRecipientsDialog(
    api: ForwardslashApi,
    campaignId: String,
    campaignName: String,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
) {
    val page = remember(campaignId) { mutableStateOf<CampaignRecipientsPage?>(null) }
    val error = remember(campaignId) { mutableStateOf<String?>(null) }
    val loading = remember(campaignId) { mutableStateOf(false) }
    val cursorHistory = remember(campaignId) { mutableStateOf<List<String?>>(emptyList()) }
    val cursor = remember(campaignId) { mutableStateOf<String?>(null) }
    val reload = remember(campaignId) { mutableStateOf(0) }
    LaunchedEffect(campaignId, cursor.value, reload.value) {
        loading.value = true
        error.value = null
        val response = withContext(Dispatchers.IO) { api.getCampaignRecipients(campaignId, cursor.value) }
        if (response.status == 401) onSessionExpired()
        val parsed = if (response.isSuccess) parseCampaignRecipientsPage(response.body) else null
        if (parsed != null) page.value = parsed
        else error.value = response.message ?: "Campaign recipients could not be loaded."
        loading.value = false
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            CampaignRecipientsContent(campaignName, page, error, loading, cursorHistory, cursor, reload, onDismiss)
        }
    }
}
