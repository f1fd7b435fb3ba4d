/*
 * A reusable button that opens a searchable pick list in a dialog; the settings screens share it.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Shows "title: label" on an outlined button, and opens a dialog listing the choices when tapped.
 * Tapping a row passes its value to `onPick` and closes the dialog; Close or dismissal leaves the
 * value unchanged. The open flag and query live only in this composable.
 */
@Composable
fun SettingsChoice(
    title: String,
    label: String,
    choices: List<Pair<String, String>>,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The query is reset on every open, so an earlier search never hides choices.
    FsOutlinedButton(
        onClick = { query = ""; open = true },
        enabled = enabled,
    ) {
        Text("$title: $label")
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(title) },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            text = {
                Column {
                    // Long lists get a search field.
                    if (choices.size > 12) {
                        // The search field appears only for more than 12 choices, and the query is
                        // cut to 100 characters.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it.take(100) },
                            label = { Text("Search") },
                            singleLine = true,
                        )
                    }
                    // Matches either the label or the value, ignoring case. An empty query matches
                    // everything, and "ch" would match a code "CH" as well as a label such as
                    // "Chile".
                    val visibleChoices = choices.filter {
                        it.second.contains(query, ignoreCase = true) ||
                            it.first.contains(query, ignoreCase = true)
                    }
                    // The list is capped at 300dp high and scrolls within the dialog.
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        // Values serve as item keys, so each choice needs a unique value.
                        items(visibleChoices, key = { it.first }) { (value, label) ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(48.dp)
                                    .clickable { onPick(value); open = false }
                                    .semantics(mergeDescendants = true) {
                                        // The row's children merge into one node with the Button
                                        // role, so the whole row reads as a single button.
                                        role = Role.Button
                                    }
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Long labels wrap to at most two lines inside the fixed 48dp row.
                                Text(label, maxLines = 2)
                            }
                        }
                    }
                }
            },
        )
    }
}
