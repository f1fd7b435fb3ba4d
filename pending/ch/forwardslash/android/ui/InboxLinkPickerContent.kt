/*
 * Lets the user choose a link target kind, search the inbox lookup API and page through the
 * matches. Deals can be narrowed by pipeline, and picking a match that is not already linked
 * passes it to onSelect. All state lives in remembered values. Only load() talks to the API: it
 * runs in the composition's coroutine scope and writes results back into that state, and the UI
 * redraws from it. Every control is disabled while a request is running.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxThreadLink
import ch.forwardslash.android.data.OpportunityPipeline

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Typed search text is cut to this many characters before it is stored.
 */
private const val MaxInboxLinkLookupSearchLength = 200

@Composable
internal fun InboxLinkPickerContent(
    current: List<InboxThreadLink>,
    enabled: Boolean,
    allowedTypes: List<String>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onSelect: (InboxThreadLink) -> Unit,
) {
    // allowedTypes must not be empty, because first() throws on an empty list.
    val initialType = allowedTypes.first()
    var type by remember { mutableStateOf(initialType) }
    var search by remember { mutableStateOf("") }
    var cursor by remember { mutableStateOf<String?>(null) }
    var choices by remember { mutableStateOf<List<InboxLinkChoice>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var pipelines by remember { mutableStateOf<List<OpportunityPipeline>?>(null) }
    var pipelineId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A null nextCursor starts a fresh result list, and a non-null one appends a page to it. For
    // example, 20 results followed by a 20-item page gives 40.
    fun load(nextCursor: String? = null) {
        if (!enabled || loading) return
        loading = true
        scope.launch {
            loadError = null
            val page = runCatching {
                // This passes the nextCursor argument, not the cursor state. type, search and
                // pipelineId are read at the moment the request starts.
                api.listInboxThreadLookup(type, search, cursor = nextCursor, pipelineId = pipelineId)
            }
            loading = false
            page.onSuccess {
                choices = if (nextCursor == null) it.data else (choices + it.data)
                cursor = it.nextCursor
                // The server's type and pipelineId replace the local ones, so the UI follows what
                // the server actually used.
                type = it.type
                // Pipelines are kept from the first response that has them, and later responses
                // never replace them.
                pipelines = pipelines ?: it.pipelines
                pipelineId = it.pipelineId
            }
            page.onFailure {
                // runCatching also catches cancellation. This rethrows it when the scope was
                // cancelled, so an abandoned load neither shows an error nor reports session
                // expiry.
                currentCoroutineContext().ensureActive()
                if (it is SessionExpiredException) {
                    onSessionExpired()
                } else {
                    // Falls back to a fixed message when the exception has none.
                    loadError = it.message ?: "Couldn't load results."
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only allowed types get a button. Switching type clears the results, cursor, error and
        // pipeline but keeps the search text, and nothing loads until the search button is
        // pressed.
        Row {
            listOf("company" to "Companies", "contact" to "People", "opportunity" to "Deals")
                .filter { (value, _) -> value in allowedTypes }
                .forEach { (value, label) ->
                TextButton(
                    onClick = {
                        type = value
                        cursor = null
                        choices = emptyList()
                        loadError = null
                        pipelineId = null
                    },
                    enabled = enabled && !loading,
                ) { ChoiceLabel(label) }
            }
        }
        OutlinedTextField(
            value = search,
            onValueChange = { search = it.take(MaxInboxLinkLookupSearchLength); cursor = null },
            enabled = enabled && !loading,
            singleLine = true,
            label = {
                SearchLabel(type)
            },
        )
        TextButton(onClick = { load() }, enabled = enabled && !loading) {
            ActionLabel(loading, type, pipelineId)
        }
        // Pipeline buttons show only for deals once a response has supplied pipelines. Picking one
        // clears the results, and the choice takes effect on the next load.
        if (type == "opportunity") {
            pipelines?.forEach { pipeline ->
                TextButton(
                    onClick = {
                        pipelineId = pipeline.id
                        cursor = null
                        choices = emptyList()
                    },
                    enabled = enabled && !loading,
                ) { PipelineLabel(pipeline, pipelineId) }
            }
        }
        loadError?.let {
            FsBanner(it, isError = true)
        }
        // A choice already in current is shown but cannot be selected again.
        choices.forEach { choice ->
            val link = InboxThreadLink(choice.type, choice.id)
            TextButton(
                onClick = { onSelect(link) },
                enabled = enabled && !loading && link !in current,
            ) {
                ChoiceItemLabel(current, link, choice)
            }
        }
        // Load more appears only while the last response returned a next cursor.
        cursor?.let { nextCursor ->
            TextButton(onClick = { load(nextCursor) }, enabled = enabled && !loading) {
                InboxThreadControls.LoadMoreLabel()
            }
        }
    }
}
