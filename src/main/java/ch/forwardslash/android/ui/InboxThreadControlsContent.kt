/*
 * Wraps InboxThreadControls as a lazy list item and turns its callbacks into writes on shared
 * state or navigation calls. Reload requests increment threadReload, and summary changes replace
 * threadSummary.value.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxThreadSummary

/**
 * Keeps no state of its own. threadReload and threadSummary belong to the caller and are only
 * written here.
 */
internal class InboxThreadControlsContent(
    private val api: ForwardslashApi,
    private val summary: InboxThreadSummary,
    private val onSessionExpired: () -> Unit,
    private val canWriteThread: Boolean,
    private val onOpenCompany: (String) -> Unit,
    private val onOpenContact: (String) -> Unit,
    private val onOpenOpportunity: (String) -> Unit,
    private val threadReload: MutableState<Int>,
    private val threadSummary: MutableState<InboxThreadSummary?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The summary passed down is the constructor value, not threadSummary.value.
        // Related-record requests are matched on the exact strings "company", "contact" and
        // "opportunity", and any other kind is silently ignored.
        InboxThreadControls(
            api = api,
            summary = summary,
            onSessionExpired = onSessionExpired,
            canWrite = canWriteThread,
            onReload = { threadReload.value = threadReload.value + 1 },
            onSummaryChanged = { threadSummary.value = it },
            onOpenLink = { kind, id ->
                when (kind) {
                    "company" -> onOpenCompany(id)
                    "contact" -> onOpenContact(id)
                    "opportunity" -> onOpenOpportunity(id)
                }
            },
        )
    }
}
