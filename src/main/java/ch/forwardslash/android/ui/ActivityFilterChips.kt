/*
 * Draws one lazy-list item: a horizontally scrolling row of filter chips bound to a shared string
 * state. Tapping a chip writes its label into that state, and the chip whose label equals the
 * current value is shown as selected.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ActivityFilterChips(
  private val activityFilter: MutableState<String>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    val filters = listOf(
    "All",
    "Important",
    "Conversations",
    "Notes",
    "Log",
)

    // Scrolling lets the five chips run past the edge of narrow screens instead of shrinking.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The match is exact and case-sensitive, and tapping the selected chip writes the same
        // value again, so a chip can never be cleared this way.
        filters.forEach { filter ->
            FsFilterChip(
                label = filter,
                selected = activityFilter.value == filter,
                onClick = { activityFilter.value = filter },
            )
        }
    }
  }
}
