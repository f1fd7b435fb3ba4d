/*
 * Renders one group of company custom fields inside a lazy list, either as read-only list items or
 * as editors that write into a shared draft map keyed by field id. The draft map, the editing flag
 * and the saving flag are MutableState owned by the caller, so every edit here recomposes all
 * readers and the caller decides when to persist. In edit mode the field's type picks the editor:
 * checkboxes for multi-value choices, a dropdown for single choices and a single-line text field
 * for everything else.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CompanyCustomField

import org.json.JSONArray

internal class CustomFieldItem(
    private val group: String,
    private val fields: List<CompanyCustomField>,
    private val editingCustomFields: MutableState<Boolean>,
    private val viewerRole: String,
    private val customFieldDrafts: MutableState<Map<String, Any?>>,
    private val customFieldsSaving: MutableState<Boolean>,
) {
    /**
     * Draws the group title first, then one row or editor per field in list order.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            group,
            Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        // The read-only view shows only the headline and supporting composables and never touches
        // the draft map.
        if (!editingCustomFields.value) {
            for (field in fields) {
                ListItem(
                    headlineContent = {
                        FieldHeadline(field)
                    },
                    supportingContent = {
                        FieldSupporting(field)
                    },
                )
            }
        } else {
            val viewerRole = viewerRole
            for (field in fields) {
                // A field with restrictEditRole is editable only by "admin" or by a viewer whose
                // role equals it, and a null role leaves it open to all. For example, role "hr"
                // with viewer "staff" gives false, which disables the editor.
                var hasAccess2 = true
                if (field.restrictEditRole != null) {
                    if (viewerRole != "admin") {
                        if (viewerRole != field.restrictEditRole) hasAccess2 = false
                    }
                }
                if (field.type == "choices" && field.acceptsMultiple) {
                    Column {
                        androidx.compose.material3.Text(
                            field.name,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Each declared choice gets one checkbox, in the field's own order.
                        for (choice in field.choices) {
                            // A draft value may be either a List or a JSONArray.
                            val current =
                                (customFieldDrafts.value[field.id] as? List<*>)?.contains(choice) == true ||
                                    (customFieldDrafts.value[field.id] as? JSONArray)?.let { arr -> (0..<arr.length()).any { i -> arr.optString(i) == choice } } ?: false
                            // The lambda is remembered per draft state, field and choice, and it
                            // reads customFieldDrafts.value only when clicked, so it always starts
                            // from the latest draft.
                            val updateCheckedChoice: (Boolean) -> Unit = remember(customFieldDrafts, field, choice) {
                                { checked ->
                                    val existingCollection = (customFieldDrafts.value[field.id] as? List<*>)?.mapNotNull { it as? String }
                                        ?: (customFieldDrafts.value[field.id] as? JSONArray)?.let { arr -> (0..<arr.length()).map { i -> arr.optString(i) } }
                                        ?: emptyList()
                                    // The String entries of a List draft, or the entries of the
                                    // saved JSONArray, are carried over. The set drops duplicates
                                    // and keeps insertion order, so ["a","b"] with "a" unchecked
                                    // becomes ["b"], and checking "c" gives ["a","b","c"].
                                    val set: MutableSet<String> = existingCollection.toMutableSet()
                                    if (checked) {
                                        set += choice
                                    } else {
                                        set -= choice
                                    }
                                    // A new map is assigned rather than mutated, so the
                                    // MutableState sees a change and recomposes.
                                    customFieldDrafts.value = customFieldDrafts.value + (field.id to set.toList())
                                }
                            }
                            // Checkboxes are disabled while a save is running or when the viewer
                            // lacks edit access.
                            FsCheckbox(choice, current, updateCheckedChoice, enabled = hasAccess2 && !customFieldsSaving.value)
                        }
                    }
                } else if (field.type == "choices") {
                    // Keyed by field id, so the open or closed state survives recomposition but is
                    // not shared between fields.
                    val expandedField = remember(field.id) { mutableStateOf(false) }
                    Column {
                        // The button shows the current draft as text from choiceLabel and opens
                        // the menu.
                        TextButton(
                            remember(expandedField) { { expandedField.value = true } },
                            enabled = hasAccess2 && !customFieldsSaving.value,
                            content = {
                                Text(choiceLabel(field, customFieldDrafts.value[field.id]))
                            },
                        )
                        DropdownMenu(
                            expanded = expandedField.value,
                            onDismissRequest = remember(expandedField) { { expandedField.value = false } },
                        ) {
                            // The "-" entry stores null, which clears the selection.
                            DropdownMenuItem(
                                text = { Text("-") },
                                onClick = {
                                    customFieldDrafts.value = customFieldDrafts.value + (field.id to null)
                                    expandedField.value = false
                                },
                            )
                            for (choice in field.choices) {
                                DropdownMenuItem(
                                    text = { Text(choice) },
                                    onClick = {
                                        customFieldDrafts.value = customFieldDrafts.value + (field.id to choice)
                                        expandedField.value = false
                                    },
                                )
                            }
                        }
                    }
                } else {
                    // A null draft is shown as an empty string, and any other value is shown
                    // through toString.
                    OutlinedTextField(
                        value =
                            customFieldDrafts.value[field.id]?.toString().orEmpty(),
                        onValueChange =
                            remember(customFieldDrafts, field) {
                                { value: String ->
                                    val current = customFieldDrafts.value
                                    // Input is capped at 10000 characters, so pasting 12000
                                    // characters keeps the first 10000.
                                    val capped = value.take(10000)
                                    // An emptied field is stored as null rather than "", the same
                                    // cleared value that the dropdown's "-" entry writes.
                                    customFieldDrafts.value = current + (field.id to capped.ifEmpty { null })
                                }
                            },
                        modifier =
                            Modifier.fillMaxWidth(),
                        enabled = hasAccess2 && !customFieldsSaving.value,
                        label = {
                            TextFieldLabel(field)
                        },
                        singleLine = true,
                    )
                }
            }
        }
    }
}
