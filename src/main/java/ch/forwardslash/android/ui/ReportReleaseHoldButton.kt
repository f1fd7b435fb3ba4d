/*
 * Renders a Release hold text button that discards a pending local Reports write hold.
 * canReleaseReportWrite, given the same pending, review, evidence, freshness, actor, busy,
 * visibility and generation values, decides both whether the button is enabled and whether a click
 * acts. A passing click clears the pending write, draft, freshness flags, reviewed hold, release
 * dialog and confirmation, posts a notice and bumps the schema reload counter.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.canReleaseReportWrite

internal class ReportReleaseHoldButton(
  private val state: NativeReportsState,
  private val reviewedHold: MutableState<ReportWriteReview?>,
  private val idle: Boolean,
  private val visible: MutableState<Boolean>,
  private val generation: MutableState<Long>,
  private val parent: SavedViewDefinitionState,
  private val releaseOpen: MutableState<Boolean>,
  private val confirmation: MutableState<ReportWriteReview?>,
  private val schemaReload: MutableState<Int>,
) {
  @Composable
  operator fun invoke() {
    // The handler is remembered against every holder plus idle, so a change of idle builds a new
    // lambda, while holder values are read only at click time.
    TextButton(
      onClick =
        remember(
          state,
          reviewedHold,
          idle,
          visible,
          generation,
          parent,
          releaseOpen,
          confirmation,
          schemaReload,
        ) { {
          // The check runs again on click because state can change between the composition that
          // enabled the button and the click.
          if (
            canReleaseReportWrite(
              command = state.pending,
              review = reviewedHold.value,
              evidence = state.evidence.value,
              fresh = state.fresh.value,
              actorId = state.actorId.value,
              busy = !idle,
              visible = visible.value,
              generation = generation.value,
            )
          ) {
            state.pending = null
            state.draft.value = null
            state.fresh.value = false
            // Both freshness flags drop, so neither the reports state nor the parent view keeps
            // the discarded result as fresh.
            parent.fresh = false
            reviewedHold.value = null
            releaseOpen.value = false
            confirmation.value = null
            state.notice.value = "Local Reports hold released. The original result remains unconfirmed."
            // Bumping the counter triggers a schema reload.
            schemaReload.value = schemaReload.value + 1
          }
        } },
      enabled =
        canReleaseReportWrite(
          command = state.pending,
          review = reviewedHold.value,
          evidence = state.evidence.value,
          fresh = state.fresh.value,
          actorId = state.actorId.value,
          busy = !idle,
          visible = visible.value,
          generation = generation.value,
        ),
      content = { Text("Release hold") },
    )
  }
}
