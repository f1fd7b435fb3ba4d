/*
 * Draws a single-line outlined text field as a lazy-list item, bound both ways to a shared search
 * string state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ActivitySearchField(
  private val activitySearch: MutableState<String>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // Reading the state subscribes this item to it, so each keystroke that onValueChange writes
    // back recomposes the field with the new text.
    val search = activitySearch.value

    OutlinedTextField(
        value = search,
        onValueChange = { activitySearch.value = it },
        modifier =
            Modifier.fillMaxWidth(),
        label = { Text("Search activity") },
        singleLine = true,
    )
  }
}
