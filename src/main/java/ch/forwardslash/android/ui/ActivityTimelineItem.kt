/*
 * Builds the header for one contact activity inside a card column, with a title and a meta line
 * that joins type, direction and time with " · ".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactActivity
import ch.forwardslash.android.data.formatTaskDueAt

internal class ActivityTimelineItem(
  private val activity: ContactActivity,
) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    val occurredAt = activity.occurredAt

    // Falls back to the raw timestamp when it cannot be formatted.
    val occurredLabel = occurredAt?.let { rawAt ->
        formatTaskDueAt(rawAt)
            ?: rawAt
    }

    // Null direction or time are dropped, e.g. type "call" with no direction or time gives just
    // "call".
    val meta = listOfNotNull(
         activity.type,
         activity.direction,
         occurredLabel,
        ).joinToString(" · ")

    // Without a summary, the type is shown with its first character uppercased, e.g. "note"
    // becomes "Note".
    val title = activity.summary
        ?: activity.type.replaceFirstChar { character ->
            character.uppercase()
          }

    FsActivityTimelineHeader(
        title = title,
        summary = meta,
    )
  }
}
