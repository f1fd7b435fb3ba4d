/*
 * The generic list of one CRM module (Campaigns, Projects, Forms, Agents, Automations, Integrations,
 * Reports and the other MODULE_PATHS titles): the first page from moduleScreenResponse, further
 * pages from loadNextPageResponse with the reply's cursor, one FsRecordRow per record (the
 * ModuleScreen_* item fragments); a tap opens the record. Campaigns and projects also offer a new one
 * (CreateCampaignDialogContent, createProjectSubmit).
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseCrmModuleItems
import ch.forwardslash.android.data.parseCrmModuleNextCursor
import ch.forwardslash.android.ui.FsBanner
import ch.forwardslash.android.ui.FsButton
import ch.forwardslash.android.ui.FsEmptyState
import ch.forwardslash.android.ui.FsLoadingSkeleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All state is keyed on title, so switching module clears the list, cursor, errors and any open
 * create dialog.
 */
@Composable
internal fun ModuleScreen(
    title: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onOpenRecord: (CrmModuleItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Holds every page loaded so far, in order.
    val items = remember(title) { mutableStateOf<List<CrmModuleItem>>(emptyList()) }
    // The cursor for the next page. While it is null, no "Load more" item is shown.
    val nextCursor = remember(title) { mutableStateOf<String?>(null) }
    // Starts true, so the skeleton shows before the first read begins.
    val loading = remember(title) { mutableStateOf(true) }
    val error = remember(title) { mutableStateOf<String?>(null) }
    val reload = remember(title) { mutableStateOf(0) }
    val creating = remember(title) { mutableStateOf(false) }
    val name = remember(title) { mutableStateOf("") }
    val saving = remember(title) { mutableStateOf(false) }
    val createError = remember(title) { mutableStateOf<String?>(null) }
    // Kept for the screen's lifetime and handed to every createProjectSubmit attempt.
    val projectKeys = remember(title) { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Reruns on a new title or a reload bump, which happens after a create.
    LaunchedEffect(title, reload.value) {
        loading.value = true
        error.value = null
        val response = withContext(Dispatchers.IO) { moduleScreenResponse(api, title) }
        if (response.status == 401) onSessionExpired()
        if (response.isSuccess) {
            // The first page replaces the items and cursor, so a reload starts paging from the
            // beginning.
            items.value = parseCrmModuleItems(response.body)
            nextCursor.value = parseCrmModuleNextCursor(response.body)
        } else error.value = response.message ?: "$title could not be loaded."
        loading.value = false
    }

    Column(modifier) {
        // Only campaigns and projects can be created here. The name and error are cleared each
        // time the dialog opens.
        if (title == "Campaigns" || title == "Projects") FsButton(if (title == "Campaigns") "New campaign" else "New project", onClick = {
            name.value = ""
            createError.value = null
            creating.value = true
        })
        error.value?.let { FsBanner(it, isError = true) }
        when {
            // The skeleton shows only with no items. During "Load more", loading is true but items
            // exist, so the list stays visible.
            loading.value && items.value.isEmpty() -> FsLoadingSkeleton("Loading $title…")
            // With no items and an error, neither the skeleton nor the empty state shows, only the
            // banner.
            items.value.isEmpty() && error.value == null -> FsEmptyState("No ${title.lowercase()} yet", "Records you add appear here.")
        }
        val rows = items.value
        // With fill set to false, the list takes at most its content's height inside the Column.
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // Rows are keyed by record id, so an id may appear only once across all loaded pages.
            items(
                count = rows.size,
                key = ModuleScreenItemKey({ it.id }, rows),
                contentType = ModuleScreenItemContentType(
                    ModuleScreenNullContentType, rows,
                ),
            ) { index -> ModuleScreenItemContent(rows, onOpenRecord)(this, index) }
            // The cursor is captured when the item is composed, so a tap uses the cursor of the
            // last page read.
            nextCursor.value?.let { cursor ->
                item {
                    // Shares the loading flag with the first-page read, so neither can start while
                    // the other is running.
                    TextButton(enabled = !loading.value, onClick = {
                        loading.value = true
                        error.value = null
                        scope.launch {
                            val response = withContext(Dispatchers.IO) { loadNextPageResponse(api, title, cursor) }
                            if (response.status == 401) onSessionExpired()
                            if (response.isSuccess) {
                                // Appends the new page. A null cursor in the reply removes the
                                // button.
                                items.value = items.value + parseCrmModuleItems(response.body)
                                nextCursor.value = parseCrmModuleNextCursor(response.body)
                            } else error.value = response.message ?: "More $title could not be loaded."
                            loading.value = false
                        }
                    }) { Text(if (loading.value) "Loading…" else "Load more") }
                }
            }
        }
    }

    // Outside taps and Back cannot close the dialog while saving. onCreated resets saving, closes
    // the dialog and bumps reload, so the list is read again from page one.
    if (creating.value) AlertDialog(
        onDismissRequest = { if (!saving.value) creating.value = false },
        title = { Text(if (title == "Campaigns") "New campaign" else "New project") },
        text = {
            Column {
                // The confirm button is disabled while the trimmed name would be blank.
                OutlinedTextField(name.value, { name.value = it }, label = { Text(if (title == "Campaigns") "Campaign name" else "Project name") }, singleLine = true)
                createError.value?.let { FsBanner(it, isError = true) }
            }
        },
        confirmButton = {
            val onCreated = {
                saving.value = false
                creating.value = false
                reload.value = reload.value + 1
            }
            if (title == "Campaigns") CreateCampaignDialogContent(scope, api, onSessionExpired, onCreated, saving, name, createError)
            else Button(onClick = {
                saving.value = true
                createError.value = null
                scope.launch { createProjectSubmit(api, onSessionExpired, onCreated, name, projectKeys, createError, saving) }
            }, enabled = !saving.value && name.value.isNotBlank()) { CreateProjectButtonLabel(saving) }
        },
        dismissButton = { TextButton(onClick = { creating.value = false }, enabled = !saving.value) { Text("Cancel") } },
    )
}
