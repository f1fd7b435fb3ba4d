/*
 * Shows a chosen CSV file's count of importable rows and ignored rows, the import limits, and a
 * button that starts the review of that file. The button is enabled only while
 * nativeBoardCsvScreenIdle reports the screen as idle for this state, render gate, presentation,
 * mount flag and file ticket. A click hands those same values, along with the board and workspace
 * ids and the confirmation holder, to nativeBoardCsvFileSummaryOnClick.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.NativeBoardCsvFile
import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview

@Composable
internal fun LazyItemScope.NativeBoardCsvFileSummary(
  file: NativeBoardCsvFile,
  renderGate: NativeBoardCsvRenderGate,
  render: NativeBoardCsvPresentation?,
  state: NativeBoardCsvState,
  boardId: String,
  workspaceId: String,
  mounted: MutableState<Boolean>,
  fileTicket: MutableState<NativeBoardCsvFileTicket?>,
  confirmation: MutableState<NativeBoardCsvReview?>,
) {
  Text("${file.name}: ${file.csv.rows.size} importable rows; ${file.csv.omitted} additional rows will be ignored.")
  Text(
    "Native files are bounded to 4 MB and 1,000,000 UTF-16 characters. " +
      "The server processes at most 1,000 rows. A later invalid due date can fail after earlier rows and fields were written; non-ISO due dates use server parsing.",
  )
  // The idle value is recomputed on each recomposition and only drives enabled; the click lambda
  // never reads it.
  val idle = nativeBoardCsvScreenIdle(state, renderGate, render, mounted, fileTicket)
  TextButton(
    onClick =
      remember(renderGate, render, state, boardId, workspaceId) {
        {
          // The mutable holders are not remember keys; the lambda passes the holders themselves,
          // so the callee reads and sets their values as they stand at click time.
          nativeBoardCsvFileSummaryOnClick(
            state,
            boardId,
            renderGate,
            render,
            mounted,
            fileTicket,
            workspaceId,
            confirmation,
          )
        }
      },
    enabled = idle,
  ) {
    Text("Stage import")
  }
}
