/*
 * Composable label for the export-status button, chosen from two shared states: busy takes
 * priority and shows a checking message; otherwise the current status picks the wording.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmExportStatus

internal class StatusLabel(
  private val busy: MutableState<Boolean>,
  private val status: MutableState<CrmExportStatus?>,
) {

  @Composable
  operator fun invoke(scope: RowScope) {
    Text(
      text =
        if (busy.value) {
          "Checking…"
        } else {
          val value = status.value
          // Only the exact state "done" offers to refresh the link; a null status or any other
          // state asks to check.
          if (value?.state == "done") "Refresh download link" else "Check export status"
        },
    )
  }
}
