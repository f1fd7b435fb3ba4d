/*
 * Renders the Previous and Next buttons that step through a company's contact pages. Both call
 * loadPage with the shared states, a target cursor and the history to keep after the move. The
 * history is a stack of cursors already left, nextCursorState holds the forward cursor and
 * currentCursorState holds the cursor of the page being shown. Both buttons are disabled while
 * loadingState is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

private class CompanyContactsPagingItem(
    private val cursorHistoryState: MutableState<List<String>>,
    private val generationState: MutableState<Int>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val api: ForwardslashApi,
    private val company: CrmCompany,
    private val onSessionExpired: () -> Unit,
    private val contactsState: MutableState<List<CrmContact>>,
    private val nextCursorState: MutableState<String?>,
    private val currentCursorState: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val history = cursorHistoryState
        val generation = generationState
        val coroutineScope = scope
        val loading = loadingState
        val error = errorState
        val companyApi = api
        val companyForLoad = company
        val session = onSessionExpired
        val contacts = contactsState
        val next = nextCursorState
        val current = currentCursorState
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Previous pops the top of the history as the target. For example, history [a, b] with
            // current c loads b and keeps [a]. With an empty history the click does nothing and
            // the button is disabled.
            TextButton(
                onClick = { if (history.value.isNotEmpty()) loadPage(coroutineScope, generation, session, loading, error, companyApi, companyForLoad, contacts, next, history, current, history.value.last(), history.value.dropLast(1)) },
                enabled = history.value.isNotEmpty() && !loading.value,
            ) { Text("Previous") }
            // Next targets nextCursorState and pushes the current cursor onto the history. For
            // example, history [a], current b and next c loads c with history [a, b]. A null next
            // cursor disables the button and makes the click do nothing.
            TextButton(
                onClick = { next.value?.let { loadPage(coroutineScope, generation, session, loading, error, companyApi, companyForLoad, contacts, next, history, current, it, history.value + current.value) } },
                enabled = next.value != null && !loading.value,
            ) { Text("Next") }
        }
    }
}
