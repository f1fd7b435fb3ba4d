/*
 * Renders the header of a lazy list's unmatched-senders section as a composable item. It reads
 * loading, error, busy and sender-list state holders that are passed in from outside. A reload
 * button runs the loadSenders callback the caller passes in.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialSender

import kotlinx.coroutines.CoroutineScope

/**
 * Header item of the unmatched inbound senders section: title, hint, loading
 * indicator, error banner, reload button and the empty-state text.
 */
internal class UnmatchedSendersItem(
    private val inboundLoading: MutableState<Boolean>,
    private val inboundError: MutableState<String?>,
    private val loadSenders: () -> Unit,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val inbound: MutableState<List<InboxPotentialSender>?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("Unmatched inbound senders", style = MaterialTheme.typography.titleLarge)
        Text(
            "At most 200 open senders are returned. Create a company, " +
                "attach a person to an existing company, or ignore future processing.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The bar reads inboundLoading directly, so it shows or hides on recomposition whenever
        // that holder changes.
        if (inboundLoading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        inboundError.value?.let { FsBanner(it, true) }
        // The button is disabled while a load runs or while busy is set, so reload cannot be
        // pressed during either.
        TextButton(
            onClick = loadSenders,
            enabled = !inboundLoading.value && !busy.value,
            content = { Text("Refresh senders") },
        )
        val senders = inbound.value
        // A null list means nothing has loaded yet. The empty-state text therefore needs a loaded,
        // empty list and no error; a failed load shows only the banner.
        if (senders != null && senders.isEmpty() && inboundError.value == null) {
            Text("No unmatched senders need review.")
        }
    }
}
