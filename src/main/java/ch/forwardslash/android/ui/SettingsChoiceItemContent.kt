/*
 * Adds one full-width button per choice to a lazy list, for a chooser whose visibility is held in
 * the caller's showing state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// One full-width button per (id, name) choice; picking closes the chooser first.
internal fun LazyListScope.settingsChoiceItems(
    choices: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    showing: MutableState<Boolean>
) {
    // Each pair is unpacked per row: the first element only goes to onPick and the second is only
    // displayed.
    items(choices) { (id, name) ->
        TextButton(
            onClick = {
                showing.value = false
                onPick(id)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(name)
        }
    }
}
