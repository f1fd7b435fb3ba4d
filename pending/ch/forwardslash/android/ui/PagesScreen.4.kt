/*
 * Renders a recursive editor over a page block's JSON configuration tree, built from org.json
 * objects, arrays and scalars, and turns keys into readable labels. The editor never changes the
 * tree itself. Every edit goes up through onChange(path, newValue), where path lists the object
 * keys and array indices from the root. Date picking goes up through onAdd(path). Array edits send
 * a full modified copy of the array for the array's own path. Section choices come from the blocks
 * list, are stored by block id and are shown by one-based position.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativePageBlock
import ch.forwardslash.android.data.PAGE_NUMBER_FIELDS
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.pageArrayTemplate
import ch.forwardslash.android.data.pageFieldOptions
import org.json.JSONArray
import org.json.JSONObject

// Draws the editor for one node of a page's configuration: text fields, choices, checkboxes,
// and add, remove and reorder controls for nested objects and arrays.
@Composable
private fun PageConfigNode(blockType: String, value: Any, path: List<String>, blocks: List<NativePageBlock>, enabled: Boolean, onChange: (List<String>, Any) -> Unit, onAdd: (List<String>) -> Unit, parent: JSONObject? = null) {
    // At the root the path is empty, so field is "". That is what limits the contact "Add" buttons
    // below to the top-level object.
    val field = path.lastOrNull().orEmpty()
    // Deeply nested settings are kept as they are but not shown for editing.
    if (path.size > 9) { Text("Additional settings retained"); return }
    // These keys get no editor, only a note, and a null or empty value shows nothing at all.
    if (field in setOf("asset", "assetId", "meetingTypeId", "listId", "agentId", "deletedAt", "hidden")) {
        if (value != JSONObject.NULL && value.toString().isNotEmpty()) Text(pageLabel(field) + ": current setting retained")
    } else when (value) {
        is JSONObject -> {
            if (path.isNotEmpty()) Text(pageLabel(field), style = MaterialTheme.typography.titleSmall)
            Column(Modifier.padding(start = if (path.isEmpty()) 0.dp else 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key recurses with the path extended and this object passed as parent, so a
                // child can read a sibling such as "kind".
                value.keys().asSequence().toList().forEach { key -> PageConfigNode(blockType, value.get(key), path + key, blocks, enabled, onChange, onAdd, value) }
                // For contact blocks, each missing top-level setting gets a button that writes its
                // default, and the button disappears once the key exists.
                if (blockType == "contact" && field.isEmpty()) listOf("notificationEnabled" to false, "consentText" to "", "redirectUrl" to "", "notificationRecipients" to JSONArray()).filter { !value.has(it.first) }.forEach { (key, default) ->
                    TextButton(
                        onClick = { onChange(path + key, default) },
                        enabled = enabled,
                    ) { Text("Add ${pageLabel(key)}") }
                }
                if (blockType == "contact" && value.opt("type") == "select" && !value.has("options")) TextButton(
                    onClick = { onChange(path + "options", JSONArray()) },
                    enabled = enabled,
                ) { Text("Add options") }
                if (blockType == "comparison" && value.opt("kind") == "custom" && !value.has("text")) TextButton(
                    onClick = { onChange(path + "text", "") },
                    enabled = enabled,
                ) { Text("Add text") }
            }
        }
        is JSONArray -> {
            Text(pageLabel(field), style = MaterialTheme.typography.titleSmall)
            // Index segments are stored as strings, so the third element of "items" has the path
            // ["items", "2"].
            for (index in 0 until value.length()) Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${pageLabel(field)} ${index + 1}", style = MaterialTheme.typography.labelLarge)
                PageConfigNode(blockType, value.get(index), path + index.toString(), blocks, enabled, onChange, onAdd)
                Row {
                    TextButton(
                        onClick = { onChange(path, JSONArray(value.toString()).also { it.remove(index) }) },
                        enabled = enabled,
                    ) { Text("Remove", color = MaterialTheme.colorScheme.error) }
                    if (index > 0) TextButton(
                        onClick = { onChange(path, JSONArray(value.toString()).also { copy ->
                            val previous = copy.get(index - 1)
                            copy.put(index - 1, copy.get(index))
                            copy.put(index, previous)
                        }) },
                        enabled = enabled,
                    ) { Text("Move up") }
                }
            }
            // The add button appears only when pageArrayTemplate returns a template for this block
            // and field. The template is copied through its string form so each new element is
            // separate, and the button is disabled once the length reaches pageArrayLimit.
            pageArrayTemplate(blockType, field)?.let { template ->
                TextButton(
                    onClick = { onChange(path, JSONArray((value as JSONArray).toString()).also { it.put(JSONObject(template.toString())) }) },
                    enabled = enabled && value.length() < pageArrayLimit(blockType, field),
                ) { Text("Add ${pageLabel(field)}") }
            }
        }
        else -> when {
            // Dates are chosen through onAdd rather than typed. Clear writes JSONObject.NULL and
            // is disabled when the value is already null, and a value that formatTaskDueAt cannot
            // format shows "Unavailable".
            field in setOf("targetAt", "eventAt") -> {
                Text("${pageLabel(field)}: ${if (value == JSONObject.NULL) "Not set" else formatTaskDueAt(value.toString()) ?: "Unavailable"}")
                Row {
                    TextButton(onClick = { onAdd(path) }, enabled = enabled) { Text("Choose date") }
                    TextButton(onClick = { onChange(path, JSONObject.NULL) }, enabled = enabled && value != JSONObject.NULL) { Text("Clear") }
                }
            }
            value is Boolean -> Row { Checkbox(value, { onChange(path, it) }, enabled = enabled); Text(pageLabel(field)) }
            // Typed text is passed on as a String. isError marks any stored value that is neither
            // a Number nor null.
            field in PAGE_NUMBER_FIELDS || value is Number -> OutlinedTextField(
                if (value == JSONObject.NULL) "" else value.toString(),
                { onChange(path, it) },
                label = { Text(pageLabel(field)) },
                enabled = enabled,
                isError = value !is Number && value != JSONObject.NULL,
            )
            // A null link, footnoteCta or cta becomes a button that inserts a starter object. Any
            // other null field shows an empty text field, whose first edit replaces the null with
            // a String.
            value == JSONObject.NULL -> when (field) {
                "link", "footnoteCta" -> TextButton(onClick = { onChange(path, JSONObject("""{"label":"Learn more","href":"/"}""")) }, enabled = enabled) { Text("Add link") }
                "cta" -> TextButton(onClick = { onChange(path, JSONObject("""{"label":"Learn more","target":{"kind":"url","value":"/"}}""")) }, enabled = enabled) { Text("Add button") }
                else -> OutlinedTextField("", { onChange(path, it) }, label = { Text(pageLabel(field)) }, enabled = enabled)
            }
            value is String -> {
                // The choices for "kind" depend on the block type, and every other field asks
                // pageFieldOptions. An empty list falls through to free text.
                val options = if (field == "kind") when (blockType) {
                    "hero" -> listOf("url", "scroll", "form", "book")
                    "comparison" -> listOf("yes", "no", "custom")
                    else -> listOf("url", "email", "phone", "calendar", "block")
                } else pageFieldOptions(blockType, field)
                when {
                    options.isNotEmpty() -> PageChoice(pageLabel(field), value, options, enabled) { onChange(path, it) }
                    // A "value" directly inside a "target" object is an action destination. Its
                    // sibling "kind", read from parent, decides whether it is a section id or free
                    // text.
                    field == "value" && path.dropLast(1).lastOrNull() == "target" -> {
                        Text("Action destination", style = MaterialTheme.typography.labelLarge)
                        val actionKind = parent?.opt("kind") as? String
                        if (actionKind in setOf("scroll", "form", "book", "block")) {
                            // Form actions can target contact blocks, book actions can target
                            // calendar or event blocks, and scroll and block actions can target
                            // any non-hero block.
                            val eligible = blocks.filter { when (actionKind) { "form" -> it.type == "contact"; "book" -> it.type in setOf("calendar", "event"); else -> it.type != "hero" } }
                            val selected = eligible.firstOrNull { it.id == value }
                            // The position shown is one-based in the full blocks list, not in
                            // eligible. An empty value for form or book reads "First eligible
                            // section", and an id matching no eligible block reads "Choose a
                            // section".
                            Text(selected?.let { "${pageLabel(it.type)} \u00b7 ${blocks.indexOf(it) + 1}" } ?: if (value.isEmpty() && actionKind in setOf("form", "book")) "First eligible section" else "Choose a section")
                            // Holds whether this node's menu is open. Picking an item closes it
                            // after sending the block id.
                            var expanded by remember { mutableStateOf(false) }
                            Box {
                                TextButton(onClick = { expanded = true }, enabled = enabled) { Text("Choose section") }
                                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                    eligible.forEach { block -> DropdownMenuItem(text = { Text("${pageLabel(block.type)} - ${blocks.indexOf(block) + 1}") }, onClick = { onChange(path, block.id); expanded = false }) }
                                }
                            }
                        } else OutlinedTextField(value, { onChange(path, it) }, enabled = enabled, label = { Text("Destination") })
                    }
                    else -> OutlinedTextField(value, {
                        // An edit longer than 20,000 characters is not sent, so the field keeps
                        // its previous text.
                        if (it.length <= 20_000) onChange(path, it)
                    }, Modifier.fillMaxWidth(), label = { Text(pageLabel(field)) }, enabled = enabled, minLines = if (field in setOf("body", "bio", "html", "quote", "answer")) 3 else 1)
                }
            }
        }
    }
}

/**
 * Three keys get fixed labels. Any other key is capitalised and split wherever a lowercase letter
 * meets an uppercase one, so "notificationRecipients" becomes "Notification Recipients" and
 * "assetId" becomes "Asset Id".
 */
fun pageLabel(value: String): String = if (value == "targetAt") "Not before" else if (value == "eventAt") "Event date" else if (value == "compTarget") "Competition target" else value.replaceFirstChar { it.uppercase() }.replace(Regex("([a-z])([A-Z])"), "$1 $2")
