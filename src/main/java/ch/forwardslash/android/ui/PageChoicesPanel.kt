/*
 * Renders extra selection controls for a page block draft: reference pickers for a contact list,
 * an agent or a meeting type, and a workspace image picker. Each picker loads its choices on the
 * IO dispatcher through the API and records whether the last load succeeded. Selection is enabled
 * only after a successful load that has finished. Picks never edit the draft in place: they build
 * a new draft JSON string through the data helpers and pass it to onChange, so the caller owns the
 * draft. A 401 reply calls onSessionExpired; a 403 or 404 drops the cached choices, and any other
 * failure keeps them and shows an error banner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBlock
import ch.forwardslash.android.data.PageLibraryImage
import ch.forwardslash.android.data.PageReferenceChoice
import ch.forwardslash.android.data.pageImageTargets
import ch.forwardslash.android.data.pageLibraryImageDraft
import ch.forwardslash.android.data.pageReferenceDraft
import ch.forwardslash.android.data.parsePageLibraryImages
import ch.forwardslash.android.data.parsePageReferenceChoices

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun PageChoicesPanel(
    api: ForwardslashApi,
    block: NativePageBlock,
    draft: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
    onSessionExpired: () -> Unit
) {
    // The draft must be a JSON object string, because JSONObject throws otherwise. For example, an
    // "event" block with draft {"mode":"book"} gets one meetingTypeId picker, while
    // {"mode":"view"} gets none.
    val fields = when (block.type) {
        "contact" -> listOf("listId", "agentId")
        "calendar", "event" -> if (JSONObject(draft).opt("mode") == "book") listOf("meetingTypeId") else emptyList()
        else -> emptyList()
    }
    fields.forEach {
        // Each field gets its own picker, and each picker loads and keeps its own choices because
        // its remembered state is keyed on the field.
        PageReferencePicker(api, block.type, it, draft, enabled, onChange, onSessionExpired)
    }
    // The image picker appears only when the block type and draft give at least one image
    // destination.
    if (pageImageTargets(block.type, draft).isNotEmpty()) {
        PageLibraryPicker(api, block, draft, enabled, onChange, onSessionExpired)
    }
}

@Composable
private fun PageReferencePicker(
    api: ForwardslashApi,
    type: String,
    field: String,
    draft: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
    onSessionExpired: () -> Unit
) {
    // Null means nothing is loaded or the list was discarded, which differs from an empty list.
    // Keying on api and field resets this state whenever either changes.
    var choices by remember(api, field) { mutableStateOf<List<PageReferenceChoice>?>(null) }
    var fresh by remember(api, field) { mutableStateOf(false) }
    var loading by remember(api, field) { mutableStateOf(false) }
    var message by remember(api, field) { mutableStateOf<String?>(null) }
    // Reload is a counter, and each increment restarts the load effect below.
    var reload by remember(api, field) { mutableStateOf(0) }
    // The open menu and the search text are not keyed, so they survive reloads.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // A change to api, field or reload cancels the running load and starts a new one.
    LaunchedEffect(api, field, reload) {
        loading = true
        // Fresh is cleared before the request, so stale choices cannot be picked while a load is
        // in flight.
        fresh = false
        message = null
        try {
            val response = withContext(Dispatchers.IO) { api.getPageReferenceChoices(field) }
            // After a 401 the session callback runs, but parsing still continues on the same
            // response.
            if (response.status == 401) onSessionExpired()
            val parsed = parsePageReferenceChoices(response, field)
            if (parsed != null) {
                choices = parsed
                fresh = true
            } else {
                // Only a 403 or 404 discards earlier choices. Other failures keep them, so the
                // current selection can still show its name and state.
                if (response.status in setOf(403, 404)) choices = null
                message = response.message ?: "Choices could not be refreshed. The current setting is retained."
            }
        } finally {
            loading = false
        }
    }

    // The id counts only when it is stored as a string. A missing or non-string value gives null,
    // which reads as "Not selected".
    val selectedId = JSONObject(draft).opt(field) as? String
    val selected = choices?.firstOrNull { it.id == selectedId }
    // Picking or clearing needs all three conditions: the panel is enabled, the last load
    // succeeded, and no load is running.
    val selectable = enabled && fresh && !loading
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            when (field) {
                "listId" -> "Destination contact list"
                "agentId" -> "Follow-up agent"
                else -> "Booking meeting type"
            },
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            if (selectedId.isNullOrEmpty()) "Not selected" else {
                // For example, if the draft holds id "x" but the loaded choices lack "x", the
                // existing id is kept in the draft and reported as unavailable.
                selected?.let { "${it.name} · ${it.state}" } ?: "Current selection retained; unavailable in the latest choices"
            }
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { FsBanner(it, isError = true) }
        // Search stays editable whenever no load is running, even when picking is disabled.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search choices") },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth()
        )
        Box {
            TextButton(onClick = { expanded = true }, enabled = selectable) {
                Text("Search and select")
            }
            DropdownMenu(expanded = expanded && selectable, onDismissRequest = { expanded = false }) {
                // The match ignores case, and an empty query shows every choice.
                choices.orEmpty().filter { it.name.contains(query, true) }.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text("${choice.name} · ${choice.state}") },
                        onClick = {
                            onChange(pageReferenceDraft(draft, type, field, choice.id, choices.orEmpty(), fresh))
                            expanded = false
                        }
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Passing a null id asks the draft helper to clear the field.
            TextButton(
                onClick = { onChange(pageReferenceDraft(draft, type, field, null, choices.orEmpty(), fresh)) },
                enabled = selectable && !selectedId.isNullOrEmpty()
            ) { Text("Clear") }
            // Reload is blocked while a load runs, so loads never overlap.
            TextButton(onClick = { reload++ }, enabled = !loading) { Text("Reload choices") }
        }
        Text(
            when (field) {
                "listId" -> "Submissions add the contact as a hand-picked member. A filtered list still calculates its visible results from its filter; adding a member does not change that filter."
                "agentId" -> "Only active agents can be selected. Future submissions can enroll their CRM contact, subject to server consent and eligibility checks."
                else -> "Choose a published meeting type from this workspace. Live availability and booking are resolved by the public page."
            }
        )
        if (type == "contact") {
            Text("Choosing a list or agent can create or update a CRM contact from mapped answers even when Create contact is off. The server applies consent and enrollment eligibility checks.")
        }
    }
}

@Composable
private fun PageLibraryPicker(
    api: ForwardslashApi,
    block: NativePageBlock,
    draft: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
    onSessionExpired: () -> Unit
) {
    // The image list is keyed only on api, so it is shared by every destination of the block.
    var images by remember(api) { mutableStateOf<List<PageLibraryImage>?>(null) }
    var fresh by remember(api) { mutableStateOf(false) }
    var loading by remember(api) { mutableStateOf(false) }
    var message by remember(api) { mutableStateOf<String?>(null) }
    var reload by remember(api) { mutableStateOf(0) }
    var expanded by remember { mutableStateOf(false) }
    var targetMenu by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Destinations are recomputed from the draft on every composition.
    val targets = pageImageTargets(block.type, draft)
    // The chosen destination is remembered per block id and starts at the first destination. If a
    // draft change removes it, target becomes null and image selection stays disabled until a new
    // destination is chosen.
    var targetId by remember(block.id) { mutableStateOf(targets.firstOrNull()?.id) }
    val target = targets.firstOrNull { it.id == targetId }

    // This has the same load cycle as the reference picker, but it is keyed only on api and the
    // reload counter.
    LaunchedEffect(api, reload) {
        loading = true
        fresh = false
        message = null
        try {
            val response = withContext(Dispatchers.IO) { api.getPageImageLibrary() }
            if (response.status == 401) onSessionExpired()
            val parsed = parsePageLibraryImages(response)
            if (parsed != null) {
                images = parsed
                fresh = true
            } else {
                // A 403 or 404 discards the cached images; other failures keep them for display.
                if (response.status in setOf(403, 404)) images = null
                message = response.message ?: "Workspace images could not be refreshed. The current image is retained."
            }
        } finally {
            loading = false
        }
    }

    // Image selection also needs a resolved destination.
    val selectable = enabled && fresh && !loading && target != null
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Workspace image library", style = MaterialTheme.typography.titleSmall)
        Text("Select an active, clean image for this draft. Review and save the section to apply it.")
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { FsBanner(it, isError = true) }
        Box {
            // The destination menu needs only the enabled flag, so a destination can be chosen
            // while images are still loading.
            OutlinedButton(onClick = { targetMenu = true }, enabled = enabled) {
                Text(target?.label ?: "Choose image destination")
            }
            DropdownMenu(expanded = targetMenu && enabled, onDismissRequest = { targetMenu = false }) {
                targets.forEach {
                    DropdownMenuItem(
                        text = { PageImageTargetLabel(it) },
                        onClick = { targetId = it.id; targetMenu = false }
                    )
                }
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search workspace images") },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth()
        )
        Box {
            TextButton(onClick = { expanded = true }, enabled = selectable) { Text("Search and select") }
            DropdownMenu(expanded = expanded && selectable, onDismissRequest = { expanded = false }) {
                // Images are hidden unless they are marked usable, and the name match ignores
                // case.
                val visible = images.orEmpty().filter { it.usable && it.name.contains(query, true) }
                if (visible.isEmpty()) {
                    // A disabled placeholder item keeps the menu from opening empty.
                    DropdownMenuItem(text = { Text("No matching usable images") }, onClick = {}, enabled = false)
                } else {
                    visible.forEach { image ->
                        DropdownMenuItem(
                            text = { PageLibraryImageLabel(image) },
                            onClick = {
                                onChange(pageLibraryImageDraft(draft, block.type, requireNotNull(targetId), image, fresh))
                                expanded = false
                            }
                        )
                    }
                }
            }
        }
        // Reloading is blocked while a load is running, as in the reference picker.
        TextButton(onClick = { reload++ }, enabled = !loading) { Text("Reload workspace images") }
        Text("Uploading a new page image remains unavailable here. Existing image addresses and metadata are preserved until you change the draft.")
    }
}
