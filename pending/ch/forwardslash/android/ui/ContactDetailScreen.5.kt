/*
 * Renders a card of a contact's company custom fields that switches between a read-only list and
 * an edit form backed by a draft map keyed by field id. Pressing Edit copies every field's current
 * value into the drafts, and each checkbox, menu or text input writes back into that map. Save
 * compares the drafts with the fields' values and sends only the differences through
 * `api.updateCompanyContact`, then calls `onSaved`. All editing state is keyed on `contactID`.
 * `isMounted` together with `rememberUpdatedState` guards the save that finishes after the click.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CompanyCustomField
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Groups the custom fields, draws each field as read-only, checkbox, dropdown
// or text input, and shows the edit, save and cancel controls.
@Composable
private fun ContactCustomFieldsSection(
    groups: Map<String, List<CompanyCustomField>>,
    api: ForwardslashApi,
    contactID: String,
    viewerRole: String,
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
    currentChangesAllowed: () -> Boolean,
) {
    // Custom-field editing keeps its own state, separate from the main
    // contact form, and is reset when the contact changes.
    var editing by remember(contactID) { mutableStateOf(false) }
    // Values are mixed: a String for text and single choices, a List of strings after a
    // multi-choice toggle, or whatever `field.value` held (possibly a JSONArray) when editing
    // began. Null means the field was cleared.
    var drafts by remember(contactID) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var customSaving by remember(contactID) { mutableStateOf(false) }
    var customError by remember(contactID) { mutableStateOf<String?>(null) }

    // The save reads the latest `currentChangesAllowed` through a State, and
    // `isMounted` tells whether the composition is still alive.
    val scope = rememberCoroutineScope()
    // The launched save and the Save button call this delegate, so they use the newest lambda from
    // the parent rather than the one captured at first composition.
    val liveCurrentChangesAllowed by rememberUpdatedState(currentChangesAllowed)
    // This is remembered without a key, and `DisposableEffect(Unit)` flips it once when the effect
    // leaves, so the `finally` block can tell whether writing `customSaving` still matters.
    val isMounted = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        isMounted.value = true
        onDispose { isMounted.value = false }
    }

    // Both conditions must hold. This check is used for the Save button's enabled flag and again
    // inside its click handler.
    fun canChange(): Boolean = isMounted.value && liveCurrentChangesAllowed()

    val allFields = groups.values.flatten()
    // The Edit button appears if at least one field is editable. Fields the viewer may not edit
    // are still drawn in the form, but disabled.
    val canEdit = allFields.any {
        // A field is editable when it has no edit-role restriction, the viewer
        // is an admin, or the viewer has the restricted role.
        it.restrictEditRole == null || viewerRole == "admin" || viewerRole == it.restrictEditRole
    }

    FsCard {
        Text("Custom fields", style = MaterialTheme.typography.titleMedium)

        allFields.groupBy { field ->
            groups.entries.firstOrNull { it.value.contains(field) }?.key ?: "Other"
        }.forEach { (groupName, fieldsInGroup) ->
            Text(groupName, style = MaterialTheme.typography.labelLarge)
            fieldsInGroup.forEach { field ->
                val canEditThisField = field.restrictEditRole == null ||
                    viewerRole == "admin" || viewerRole == field.restrictEditRole
                // Read mode shows `field.value` through `toString()`, so null shows as an empty
                // line.
                if (!editing) {
                    ListItem(
                        headlineContent = { Text(field.name) },
                        supportingContent = { Text(field.value?.toString().orEmpty()) },
                    )
                } else if (field.type == "choices" && field.acceptsMultiple) {
                    Column {
                        Text(field.name + if (field.required) " *" else "")
                        field.choices.forEach { choice ->
                            val current = drafts[field.id]
                            // Checks both shapes a multi-choice draft can take. For example, with
                            // a JSONArray ["a","b"] and choice "b", `optString(1)` equals "b", so
                            // the box is checked.
                            val selected = (current as? List<*>)?.contains(choice) == true ||
                                (current as? JSONArray)?.let { array ->
                                    (0 until array.length()).any { array.optString(it) == choice }
                                } == true
                            // A toggle normalises the stored value to a string set, adds or
                            // removes the choice, and stores a List. An empty result stores null,
                            // so unticking the only choice in ["a"] clears the field.
                            FsCheckbox(
                                checked = selected,
                                onCheckedChange = { checked ->
                                    val existing = drafts[field.id]
                                    val set = when (existing) {
                                        is List<*> -> existing.filterIsInstance<String>().toMutableSet()
                                        is JSONArray -> (0 until existing.length())
                                            .map { existing.optString(it) }.toMutableSet()
                                        else -> mutableSetOf()
                                    }
                                    if (checked) set += choice else set -= choice
                                    drafts = drafts + (field.id to set.toList().ifEmpty { null })
                                },
                                enabled = canEditThisField && !customSaving,
                                label = choice,
                            )
                        }
                    }
                } else if (field.type == "choices") {
                    // The open flag is kept per field, so opening one dropdown leaves the others
                    // closed.
                    var menuOpen by remember(field.id) { mutableStateOf(false) }
                    Column {
                        TextButton(
                            onClick = { menuOpen = true },
                            enabled = canEditThisField && !customSaving,
                        ) { Text(drafts[field.id]?.toString().orEmpty().ifBlank { "Select…" }) }
                        // Choosing an item replaces the draft with that string. The menu offers no
                        // entry that sets the draft back to null.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            field.choices.forEach { choice ->
                                DropdownMenuItem(
                                    text = { Text(choice) },
                                    onClick = {
                                        drafts = drafts + (field.id to choice)
                                        menuOpen = false
                                    },
                                )
                            }
                        }
                    }
                } else {
                    // Every type other than choices is edited here as text. The input is cut to
                    // 10,000 characters and an empty box stores null, so a numeric or boolean
                    // value comes back as a String once typed over.
                    OutlinedTextField(
                        value = drafts[field.id]?.toString().orEmpty(),
                        onValueChange = { drafts = drafts + (field.id to it.take(10_000).ifEmpty { null }) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canEditThisField && !customSaving,
                        label = {
                            Text(field.name + if (field.required) " *" else "")
                        },
                        singleLine = true,
                    )
                }
            }
        }

        // A failed save leaves its translated message here until the next Save, Edit or Cancel
        // clears it.
        customError?.let { FsBanner(it, true) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Seeding drafts with every current value means untouched fields compare equal in the
            // diff and are not sent.
            if (!editing && canEdit) {
                TextButton(onClick = {
                    drafts = allFields.associate { it.id to it.value }
                    customError = null
                    editing = true
                }) { Text(Tr.StrEdit) }
            }
            if (editing) {
                // Only the changed fields, diffed against the contact's own
                // current values, are sent.
                TextButton(
                    onClick = {
                        // Changes aren't allowed right now or the screen is
                        // gone: keep editing with the drafts intact.
                        if (!canChange()) return@TextButton
                        val changed = allFields.filter { drafts.containsKey(it.id) && drafts[it.id].toString() != it.value.toString() }
                        val updates = changed.map { it.id to drafts[it.id] }
                        if (updates.isEmpty()) { editing = false; return@TextButton }
                        customSaving = true
                        customError = null
                        scope.launch {
                            // Both sides are compared as `toString()`, so a value of 5 and a draft
                            // of "5" count as unchanged, and null against null ("null") also
                            // matches. A draft of null against "x" is sent as null.
                            try {
                                // On success `onSaved` runs before edit mode closes. On failure
                                // edit mode stays open with the drafts kept, so the user can
                                // retry.
                                api.updateCompanyContact(contactID, customFields = JSONObject(updates.toMap()).toString())
                                onSaved()
                                editing = false
                            } catch (e: ApiException) {
                                customError = translateError(e)
                                // A session expiry both shows its message and hands control to the
                                // parent callback.
                                if (e is ApiException.SessionExpired) onSessionExpired()
                            } finally {
                                // Only touch Compose state while this screen
                                // is still composed.
                                if (isMounted.value) customSaving = false
                            }
                        }
                    },
                    enabled = canChange() && !customSaving,
                ) { Text(Tr.StrSave) }
                // Cancel only leaves edit mode. The stale drafts are overwritten the next time
                // Edit is pressed. The button is disabled while a save is in flight.
                TextButton(onClick = { editing = false; customError = null }, enabled = !customSaving) { Text(Tr.StrCancel) }
            }
        }
    }
}
