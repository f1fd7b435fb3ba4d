/*
 * Runs a debounced search of the CRM through ForwardslashApi and shows the results grouped by
 * record category. Typing changes query, and the LaunchedEffect keyed on it shows a loading state,
 * waits 300 ms and then calls the local search function, which sends the request on Dispatchers.IO
 * and parses it with parseCrmSearch. A generation counter is shared by the effect and search; a
 * response is applied only while its captured generation is still current. A 401 response is
 * handed to onSessionExpired, and rows of openable types are handed to onOpenRecordList.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.CrmSearchResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseCrmSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GlobalSearchScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onOpenRecordList: (CrmSearchItem) -> Unit,
    modifier: Modifier = Modifier
) {
    var query by remember { mutableStateOf("") }
    var searchedQuery by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<CrmSearchItem>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping generation makes every earlier request stale, so its response is dropped when it
    // arrives.
    var generation by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Validates the trimmed text, resets the visible state and starts one request of at most 25
    // items. It is called by the debounce effect and by the Retry button.
    fun search(value: String) {
        val trimmed = value.trim()
        // Blank input bumps generation, so an in-flight response is discarded, and returns to the
        // idle empty state.
        if (trimmed.isEmpty()) {
            generation += 1
            loading = false
            error = null
            results = emptyList()
            searchedQuery = ""
            return
        }
        // A one-character query shows a hint instead of sending a request, because the server is
        // never asked about it.
        if (trimmed.length < 2) {
            loading = false
            error = "Enter at least two characters to search the CRM."
            results = emptyList()
            searchedQuery = ""
            return
        }
        // Only the message changes here. Results, loading and searchedQuery keep their previous
        // values.
        if (trimmed.length > 300) {
            error = "Search text must be 300 characters or fewer."
            return
        }
        generation += 1
        // The generation is captured before launching, so the coroutine can tell later whether it
        // is still the newest request.
        val request = generation
        searchedQuery = trimmed
        loading = true
        error = null
        results = emptyList()
        scope.launch {
            val response = withContext(Dispatchers.IO) { api.search(trimmed, 25) }
            // A newer search has started since this one; drop the stale response.
            if (request != generation) return@launch
            // A 401 clears loading and leaves results and error unchanged before handing the
            // expired session to the caller.
            if (response.status == 401) {
                loading = false
                onSessionExpired()
                return@launch
            }
            when (val parsed = parseCrmSearch(response)) {
                is CrmSearchResult.Ready -> results = parsed.results.items
                is CrmSearchResult.Failed -> error = parsed.message
            }
            loading = false
        }
    }

    // Debounce typing: only search once the query has been stable for 300 ms.
    LaunchedEffect(query) {
        // A snapshot of query is compared after the delay. The generation bump invalidates any
        // request still running for an older query.
        val pending = query
        generation += 1
        if (pending.isBlank()) {
            search(pending)
            return@LaunchedEffect
        }
        if (pending.trim().length < 2) {
            search(pending)
            return@LaunchedEffect
        }
        // The skeleton is shown during the 300 ms wait, so it appears as soon as typing starts
        // rather than after the delay.
        loading = true
        error = null
        results = emptyList()
        searchedQuery = pending.trim()
        delay(300)
        // The effect restarts on every change to query. For example, typing "ab" and then "abc"
        // within 300 ms searches only "abc".
        if (query == pending) {
            search(pending)
        }
    }

    // The order of this list sets the order of the sections. Results whose category is not listed
    // here are never rendered.
    val groups = listOf("companies", "contacts", "tasks", "emails", "calls", "notes")
    val groupTitles = mapOf(
        "companies" to "Companies",
        "contacts" to "Contacts",
        "tasks" to "Tasks",
        "emails" to "Email",
        "calls" to "Calls",
        "notes" to "Notes"
    )

    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text("Search CRM", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { next -> query = next.take(300) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
        )
        // The branches are checked in order, so loading hides an error, and an error hides both
        // the empty states and the results.
        when {
            loading -> FsLoadingSkeleton("Searching CRM")
            error != null -> {
                FsBanner(error ?: "Search could not be completed.", isError = true)
                // Retry runs the last submitted trimmed query again, which may differ from the
                // current contents of the field.
                if (searchedQuery.isNotBlank()) TextButton(onClick = { search(searchedQuery) }) { Text("Retry") }
            }
            searchedQuery.isBlank() -> FsEmptyState(
                title = "Search the workspace",
                detail = "Results are limited to 25 records per request and reflect your CRM permissions."
            )
            results.isEmpty() -> FsEmptyState(
                title = "No results",
                detail = "No visible CRM records matched \"$searchedQuery\"."
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                groups.forEach { group ->
                    val groupItems = results.filter { it.category == group }
                    if (groupItems.isNotEmpty()) {
                        item(key = "heading-$group") {
                            Text(
                                groupTitles.getValue(group),
                                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // Keys combine type and id, so each type:id pair must be unique across all
                        // groups, because LazyColumn requires distinct keys.
                        items(
                            count = groupItems.size,
                            key = { index ->
                                val item = groupItems[index]
                                "${item.type}:${item.id}"
                            }
                        ) { index ->
                            val item = groupItems[index]
                            val supporting = item.subtitle
                            // The highlight is dropped when it equals the subtitle. With subtitle
                            // "Zurich" and highlight "Zurich", meta is just "Zurich".
                            val secondary = item.highlight?.takeIf { it != item.subtitle }
                            val meta = listOfNotNull(supporting, secondary).joinToString(" · ")
                            // Only these types get a click handler. Rows of any other type are
                            // shown but cannot be opened.
                            val canOpen = item.type in setOf("company", "contact", "email", "task", "note", "call")
                            FsRecordRow(
                                title = item.label,
                                subtitle = meta.ifBlank { "${item.type} ID: ${item.id}" },
                                onClick = if (canOpen) ({ onOpenRecordList(item) }) else null
                            )
                        }
                    }
                }
            }
        }
    }
}
