/*
 * Renders the error row of a company's contact list: a banner with the stored error message and a
 * button that requests the shown page again. The class holds the shared paging states and passes
 * all of them to loadPage, so the retry writes into the same contact list, cursors and loading
 * flag that the rest of the list reads.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

private class CompanyContactsErrorItem(
    private val generationState: MutableState<Int>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val api: ForwardslashApi,
    private val company: CrmCompany,
    private val onSessionExpired: () -> Unit,
    private val contactsState: MutableState<List<CrmContact>>,
    private val nextCursorState: MutableState<String?>,
    private val cursorHistoryState: MutableState<List<String>>,
    private val currentCursorState: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Copies each field into a local so the click lambda below captures these values directly.
        val generation = generationState
        val coroutineScope = scope
        val loading = loadingState
        val error = errorState
        val companyApi = api
        val companyForLoad = company
        val session = onSessionExpired
        val contacts = contactsState
        val next = nextCursorState
        val history = cursorHistoryState
        val current = currentCursorState
        // A null errorState still shows a banner, using the fixed fallback text.
        FsBanner(error.value ?: "Company contacts could not be loaded.", true)
        // Retry passes the current cursor as the target and the history unchanged, so the same
        // page is requested again. The button stays disabled while loadingState is true.
        TextButton(
            onClick = { loadPage(coroutineScope, generation, session, loading, error, companyApi, companyForLoad, contacts, next, history, current, current.value, history.value) },
            enabled = !loading.value,
        ) { Text("Retry company contacts") }
    }
}
