/*
 * Renders the header of the provider-suggestions section in a lazy list: a title, a note on the
 * 200-item cap, a progress bar while loading, an error banner and a refresh button. All state
 * lives in MutableState holders passed in by the caller, so reading their values here recomposes
 * the section when they change. The refresh button runs the caller's reloadProviders.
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
import ch.forwardslash.android.data.ProviderPotentialContact
import kotlinx.coroutines.CoroutineScope

internal class ProviderSuggestionsItem(
    private val providerLoading: MutableState<Boolean>,
    private val providerError: MutableState<String?>,
    private val reloadProviders: () -> Unit,
    private val api: ForwardslashApi,
    private val onSessionExpired: (() -> Unit)?,
    private val providers: MutableState<List<ProviderPotentialContact>?>,
    private val pendingJson: MutableState<String?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val confirmedContact: MutableState<String?>,
    private val confirmedCompany: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text("Provider suggestions", style = MaterialTheme.typography.titleLarge)
        Text("At most 200 suggestions are returned. No paging API is available.", style = MaterialTheme.typography.bodySmall)
        if (providerLoading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        providerError.value?.let { FsBanner(it, isError = true) }
        // The button is disabled while a load is running or busy is set, so a second refresh can't
        // be started from here meanwhile.
        TextButton(onClick = reloadProviders, enabled = !providerLoading.value && !busy.value) { Text("Refresh suggestions") }
        // A null list and a non-empty list both skip this message. It needs a non-null empty list
        // and no error.
        if (providers.value?.isEmpty() == true && providerError.value == null) {
            Text("No provider suggestions are available.")
        }
    }
}
