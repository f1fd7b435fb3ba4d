/*
 * Runs a dialog that merges a CRM contact with one of its exact email or phone duplicates, moving
 * through the stages "matches", "winner", "plan" and "confirm" held as a string in `stage`. Pages
 * of candidates come from the contact match call, and picking one leads to choosing which record
 * survives. The merge plan call then returns field conflicts, and each conflict must be set to
 * "winner" or "loser" in the shared `choices` map before the final merge call receives that map.
 * Every request runs on the IO dispatcher in the composition's scope, and its result is applied
 * only while the dialog is mounted and `currentChangesAllowed` still returns true.
 */
package ch.forwardslash.android.ui

import java.util.UUID
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ContactDuplicateReviewDialog(
    api: ForwardslashApi,
    contact: CrmContact,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onMerged: (String) -> Unit,
    currentChangesAllowed: () -> Boolean = { true }
) {
    // All of this state is remembered against contact.id, so showing the dialog for another
    // contact starts again from the match list with empty choices and no error.
    var stage by remember(contact.id) { mutableStateOf("matches") }
    var matches by remember(contact.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var candidate by remember(contact.id) { mutableStateOf<JSONObject?>(null) }
    var plan by remember(contact.id) { mutableStateOf<JSONObject?>(null) }
    // winnerId and loserId start empty and stay empty until one of the survivor buttons sets both,
    // which keeps "Review plan" disabled until then.
    val winnerIdState = remember(contact.id) { mutableStateOf("") }
    val loserIdState = remember(contact.id) { mutableStateOf("") }
    var winnerId by winnerIdState
    var loserId by loserIdState
    var nextCursor by remember(contact.id) { mutableStateOf<String?>(null) }
    var loading by remember(contact.id) { mutableStateOf(false) }
    var error by remember(contact.id) { mutableStateOf<String?>(null) }
    val choices = remember(contact.id) { mutableStateMapOf<String, String>() }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets coroutines that are already running call the newest lambda from
    // the caller, not the one captured when they were launched.
    val currentAllowed by rememberUpdatedState(currentChangesAllowed)
    // Cleared on dispose so responses that arrive after the dialog is gone are ignored
    var mounted by remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        mounted = true
        onDispose { mounted = false }
    }

    // With no cursor the fetched page replaces the list; with a cursor it is appended, so a first
    // page of 3 followed by "Load more" returning 2 shows 5 matches.
    fun loadMatches(cursor: String? = null) {
        scope.launch {
            loading = true
            error = null
            val response = withContext(Dispatchers.IO) { api.contactDuplicates(contact.id, cursor) }
            // If the dialog has left the composition or changes are no longer allowed, the
            // response is dropped, but loading is still cleared below.
            if (mounted && currentAllowed()) {
                // The session callback fires first and the normal success or error handling still
                // runs after it.
                if (response.status == 401) onSessionExpired()
                val data = response.body?.optJSONObject("data")
                if (response.isSuccess && data != null) {
                    val array = data.optJSONArray("candidates") ?: JSONArray()
                    val values = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                    matches = if (cursor == null) values else matches + values
                    // A cursor is kept only when has_more is true and the value is neither blank
                    // nor the text "null", which org.json's optString returns for an explicit JSON
                    // null; otherwise "Load more" is hidden.
                    nextCursor = data.optString("next_cursor").takeIf { data.optBoolean("has_more") && it.isNotBlank() && it != "null" }
                    // Only an empty first page counts as "no matches"; an empty later page leaves
                    // the matches already shown untouched.
                    if (cursor == null && values.isEmpty()) error = "No exact email or phone matches were found for this contact."
                } else error = response.message ?: "Possible matches could not be loaded."
            }
            loading = false
        }
    }

    // The plan is requested for whatever winnerId and loserId the survivor stage last set.
    fun loadPlan() {
        scope.launch {
            loading = true
            error = null
            val response = withContext(Dispatchers.IO) { fetchMergePlan(api, winnerIdState, loserIdState) }
            if (mounted && currentAllowed()) {
                if (response.status == 401) onSessionExpired()
                plan = response.body?.optJSONObject("data")
                if (response.isSuccess && plan != null) {
                    // Choices are cleared on every new plan, so decisions made for an earlier pair
                    // or an earlier plan cannot satisfy allResolved here.
                    choices.clear()
                    stage = "plan"
                } else error = response.message ?: "The merge plan could not be loaded."
            }
            loading = false
        }
    }

    // Loads the first page when the dialog appears and again whenever the api or the contact id
    // changes.
    LaunchedEffect(api, contact.id) { loadMatches() }
    val conflicts = plan?.optJSONArray("conflicts") ?: JSONArray()
    val customConflicts = plan?.optJSONArray("custom_field_conflicts") ?: JSONArray()
    val blocked = plan?.optJSONArray("blocked") ?: JSONArray()
    // Standard conflicts are looked up by field name and custom ones by "custom:<field_id>"; each
    // needs "winner" or "loser". Entries that are not objects fail the check, and a plan with no
    // conflicts counts as resolved.
    val allResolved = (0 until conflicts.length()).all { index ->
        val field = conflicts.optJSONObject(index)?.optString("field") ?: return@all false
        choices[field] == "winner" || choices[field] == "loser"
    } && (0 until customConflicts.length()).all { index ->
        val fieldId = customConflicts.optJSONObject(index)?.optString("field_id") ?: return@all false
        choices["custom:$fieldId"] == "winner" || choices["custom:$fieldId"] == "loser"
    }
    // Tapping outside or pressing back does nothing while a request is running.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text(if (stage == "confirm") "Confirm contact merge" else "Review possible duplicates") },
        text = {
            LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { Text("Only exact email or phone matches are listed.") }
                // The error line is shown above the content of every stage, not only the match
                // list.
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                when (stage) {
                    "winner" -> {
                        item { Text("Choose the survivor", fontWeight = FontWeight.SemiBold) }
                        item {
                            // Keeping the open contact makes the candidate the record that is
                            // archived.
                            TextButton(onClick = {
                                winnerId = contact.id
                                loserId = candidate?.optString("contact_id").orEmpty()
                            }) { Text(if (winnerId == contact.id) "✓ Keep open contact" else "Keep open contact") }
                        }
                        item {
                            val candidateId = candidate?.optString("contact_id").orEmpty()
                            val candidateName = candidate?.optString("name").orEmpty()
                            // The checkmark also needs a non-empty winnerId, so a candidate
                            // without a contact_id is never shown as selected while nothing has
                            // been picked.
                            TextButton(onClick = {
                                winnerId = candidateId
                                loserId = contact.id
                            }) { Text(if (winnerId.isNotEmpty() && winnerId == candidateId) "✓ Keep $candidateName" else "Keep $candidateName") }
                        }
                    }
                    "plan" -> {
                        item { Text("Resolve conflicts", fontWeight = FontWeight.SemiBold) }
                        // The "No conflicts" note appears only when both standard and custom
                        // conflict lists are empty.
                        if (conflicts.length() == 0 && customConflicts.length() == 0) item { Text("No conflicts") }
                        val conflictList = (0 until conflicts.length()).mapNotNull { conflicts.optJSONObject(it) }
                        // Field names serve as the lazy list keys, so each field must appear only
                        // once in the conflicts array.
                        items(conflictList, key = { it.optString("field") }) { conflict ->
                            ChoiceRow("Choose ${conflict.optString("field")}", conflict.optString("value"), choices[conflict.optString("field")].orEmpty(), ContactDuplicateReviewChoiceSetter(choices, conflict))
                        }
                        val customConflictList = (0 until customConflicts.length()).mapNotNull { customConflicts.optJSONObject(it) }
                        // Custom field ids get the "custom:" prefix in choices, so they cannot
                        // clash with a standard field of the same name.
                        items(customConflictList, key = { it.optString("field_id") }) { conflict ->
                            val key = "custom:${conflict.optString("field_id")}"
                            // Custom conflicts show the survivor's value, or "-" when the plan
                            // gives none.
                            ChoiceRow("Choose ${conflict.optString("field_id")}", conflict.optString("winner_value", "-"), choices[key].orEmpty(), ContactDuplicateReviewKeyChoiceSetter(choices, key))
                        }
                        val associations = plan?.optJSONArray("associations") ?: JSONArray()
                        item { Text("Linked records", fontWeight = FontWeight.SemiBold) }
                        val associationList = (0 until associations.length()).mapNotNull { associations.optJSONObject(it) }
                        items(associationList) { association ->
                            Text(association.optString("label"))
                        }
                        val blockedList = (0 until blocked.length()).mapNotNull { blocked.optJSONObject(it) }
                        // Each blocked entry is shown as an error, and any entry at all keeps the
                        // Continue button disabled.
                        items(blockedList) { entry ->
                            Text(entry.optString("reason"), color = MaterialTheme.colorScheme.error)
                        }
                    }
                    "matches" -> {
                        // The placeholder shows only while the list is empty and no error is
                        // shown, so an empty first page shows just its error message.
                        if (matches.isEmpty() && error == null) item { Text(if (loading) "Searching for matches" else "No matches") }
                        items(matches, key = { it.optString("contact_id") }) { item ->
                            val contactValue = item.optJSONObject("contact")
                            // A match whose nested contact has status "trash" is labelled as an
                            // archived duplicate instead of by its matched value.
                            val isTrash = contactValue?.optString("status") == "trash"
                            Card {
                                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(item.optString("name"), fontWeight = FontWeight.SemiBold)
                                        Text(if (isTrash) "Archived duplicate" else "Matched ${item.optJSONArray("matched_values")?.optString(0).orEmpty()}")
                                        // Only the first organization is shown, with blank values
                                        // and the text "null" hidden.
                                        Text(item.optJSONArray("organizations")?.optString(0)?.takeIf { it.isNotBlank() && it != "null" }.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    // The whole match object becomes the candidate, and the
                                    // survivor stage reads its contact_id and name.
                                    TextButton(onClick = {
                                        candidate = item
                                        winnerId = ""
                                        loserId = ""
                                        stage = "winner"
                                    }) { Text("Review") }
                                }
                            }
                        }
                        // The button passes the stored cursor, so the next page is appended to the
                        // list.
                        if (nextCursor != null) item {
                            Button(onClick = { loadMatches(nextCursor) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Load more") }
                        }
                    }
                    "confirm" -> {
                        item {
                            // The survivor name comes from the open contact when it was kept,
                            // otherwise from the candidate.
                            Text("Merge ${if (winnerId == contact.id) candidate?.optString("name") ?: "the selected contact" else contact.name} into ${if (winnerId == contact.id) contact.name else candidate?.optString("name").orEmpty()}?", fontWeight = FontWeight.SemiBold)
                            Text("Activities, notes and files will be merged. The removed record will be archived without deleting its history.")
                        }
                    }
                }
                // The spinner shows in every stage except the match list, which shows its own
                // "Searching" text instead.
                if (loading && stage != "matches") item { CircularProgressIndicator() }
            }
        },
        dismissButton = {
            TextButton(onClick = {
                when (stage) {
                    "plan" -> {
                        // Going back from the plan drops it, so its conflicts and blocks no longer
                        // affect allResolved or Continue, while the survivor pick is kept.
                        stage = "winner"
                        plan = null
                    }
                    "confirm" -> stage = "plan"
                    "winner" -> stage = "matches"
                    else -> onDismiss()
                }
            }, enabled = !loading) {
                // The dismiss button goes back one stage everywhere except the match list, where
                // it closes the dialog.
                Text(
                    when (stage) {
                        "confirm" -> "Edit choices"
                        "matches" -> "Close"
                        else -> "Back"
                    }
                )
            }
        },
        confirmButton = {
            when (stage) {
                "winner" -> Button({ loadPlan() }, enabled = !loading && winnerId.isNotBlank() && loserId.isNotBlank()) { Text("Review plan") }
                "plan" -> Button({ stage = "confirm" }, enabled = !loading && blocked.length() == 0 && allResolved) { Text("Continue") }
                "confirm" -> Button({
                    // Unlike the loaders, this does not clear the error before the request, so an
                    // earlier message stays visible until the response arrives.
                    scope.launch {
                        loading = true
                        // The choices are copied into a plain map before switching threads, so the
                        // request sends the choices as they were when the merge was confirmed.
                        val selected = choices.toMap()
                        val response = withContext(Dispatchers.IO) { api.mergeContacts(JSONObject().put("winner_id", winnerId).put("loser_id", loserId).put("choices", JSONObject(selected)), UUID.randomUUID().toString()) }
                        if (mounted && currentAllowed()) {
                            if (response.status == 401) onSessionExpired()
                            // The survivor id reported by the server is preferred, and winnerId is
                            // used when it is missing or blank.
                            if (response.isSuccess) onMerged(response.body?.optJSONObject("data")?.optString("survivor_id")?.takeIf { it.isNotBlank() } ?: winnerId)
                            else error = response.message ?: "The contacts could not be merged."
                        }
                        loading = false
                    }
                }, enabled = !loading) { Text("Confirm merge") }
            }
        }
    )
}

/**
 * Shows one conflict as a label and two buttons that report "winner" or "loser" to the caller,
 * with a checkmark on the button matching `selected`; an empty `selected` marks neither.
 */
@Composable
internal fun ChoiceRow(label: String, subtitle: String, selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ onSelect("winner") }) { Text(if (selected == "winner") "✓ Keep survivor" else "Keep survivor") }
            TextButton({ onSelect("loser") }) { Text(if (selected == "loser") "✓ Use archived" else "Use archived") }
        }
    }
}
