/*
 * Renders the calendar screen's top section: a toolbar for a new meeting or a refresh, status
 * banners, the pending command card, save and discard controls for a draft, then either the
 * selected event's detail or a summary of the agenda window. The class keeps no state of its own.
 * Every handler writes to the shared NativeCalendarState or to one of the MutableState holders it
 * was given, and the next composition reads those values back. Refresh and "Back to agenda" both
 * call loadCalendarScreen with the same queued, review and releaseReview holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.NativeCalendarDetail
import ch.forwardslash.android.data.NativeCalendarDraft
import ch.forwardslash.android.data.NativeCalendarEvidence
import ch.forwardslash.android.data.NativeCalendarReview
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.defaultCalendarMeetingTimes
import ch.forwardslash.android.data.formatCalendarEventDate

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor carries all dependencies, so invoke needs only the item scope.
 */
internal class CalendarScreenItemContent(
    private val state: NativeCalendarState,
    private val idle: Boolean,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val editorRevision: MutableState<Long>,
    private val creating: MutableState<Boolean>,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeCalendarReview?>,
    private val releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
    private val onOpenMeeting: (String) -> Unit,
    private val editor: MutableState<NativeCalendarDetail?>,
    private val cancelling: MutableState<NativeCalendarDetail?>,
) {
    @Composable
    operator fun invoke(
          itemScope: LazyItemScope,
      ) {
          Column(
              verticalArrangement = Arrangement.spacedBy(10.dp),
              horizontalAlignment = Alignment.Start,
          ) {
              Row(
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.Top,
              ) {
                  FsOutlinedButton(
                      onClick = remember(state) {
                          {
                              // An existing createDraft is kept, so reopening the creator resumes
                              // earlier unsaved input instead of resetting it.
                              if (state.createDraft == null) {
                                  val zone = ZoneId.systemDefault()
                                  // The pair's first and second values become the draft's start
                                  // and end strings, with an empty title and the system zone id.
                                  val defaults = defaultCalendarMeetingTimes(Instant.now(), zone)
                                  state.createDraft = NativeCalendarDraft("", defaults.first.toString(), defaults.second.toString(), zone.id)
                              }
                              // editorRevision is bumped even when the draft is reused, so the
                              // editor is told to re-read createDraft. Only then is creating set
                              // to open it.
                              editorRevision.value += 1
                              creating.value = true
                          }
                      },
                      enabled = idle,
                  ) {
                      Text("New meeting")
                  }
                  // Refresh is disabled while a load or command runs, so two loads never start
                  // from this button at once. New meeting follows idle instead.
                  TextButton(
                      onClick = remember(state, scope, api, onSessionExpired, workspaceId) { { loadCalendar(state, scope, queued, review, releaseReview, api, onSessionExpired, workspaceId) } },
                      enabled = !state.loading && !state.busy,
                  ) {
                      Text("Refresh")
                  }
              }

              if (state.loading || state.busy) {
                  LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
              }
              // The error banner is flagged with true and the notice is not. Both can show at the
              // same time.
              state.error?.let { FsBanner(it, true) }
              state.notice?.let { FsBanner(it) }
              if (state.requiredRead != null) {
                  FsBanner("A separately begun read of the original affected event or window is required before another change.")
              }
              state.pending?.let { pending -> FsCard {
                  PendingCommandContent(pending, state, review, releaseReview)
              } }

              // Any draft is hidden while a command is pending, so the pending card is the only
              // place to act until it settles.
              val draft = state.draft.takeIf { state.pending == null }
              if (draft != null) {
                  Row(
                      horizontalArrangement = Arrangement.Start,
                      verticalAlignment = Alignment.Top,
                  ) {
                      // Save sends nothing. It only opens a review that snapshots generation and
                      // accessGeneration, and it needs fresh data and no block. Discard skips the
                      // fresh check, so a stale draft can still be dropped.
                      TextButton(
                          onClick = remember(draft, state) { { review.value = NativeCalendarReview(draft, state.generation, state.accessGeneration) } },
                          enabled = !state.blocked && state.fresh && !state.loading && !state.busy,
                      ) {
                          DraftSaveLabel(draft)
                      }
                      TextButton(
                          onClick = remember(state) { { state.draft = null } },
                          enabled = !state.blocked && !state.busy && !state.loading,
                      ) {
                          Text("Discard")
                      }
                  }
              }

              // detailShown is null when nothing is selected, and also when the selected id has no
              // entry in details yet. The back button shows in both selected cases.
              val detailShown = state.selectedId?.let { selected ->
                  TextButton(onClick = remember(state, scope, api, onSessionExpired, workspaceId) { { state.selectedId = null; loadCalendar(state, scope, queued, review, releaseReview, api, onSessionExpired, workspaceId) } }, enabled = !state.busy) {
                      Text("Back to agenda")
                  }
                  val detail = state.details[selected]
                  if (detail != null) {
                      FsCard {
                          CalendarEventDetailContent(detail, idle, state, onOpenMeeting, editorRevision, editor, cancelling, workspaceId, review, creating)(this)
                      }
                  }
                  detail
              }
              // The agenda window is only shown while no event detail is open.
              if (detailShown == null) {
                  // When the selected id has no loaded detail, detailShown is null, so this
                  // summary also appears under the back button.
                  state.window?.let { window ->
                      Text(
                          "${formatCalendarEventDate(window.from)} – ${formatCalendarEventDate(window.to)} · ${window.timezone}",
                          style = MaterialTheme.typography.bodySmall,
                      )
                      // A partial window still shows its range line, with a banner that warns it
                      // may be incomplete.
                      if (window.partial) {
                          FsBanner("Some connections are stale or unavailable. This window may be incomplete.")
                      }
                      // The empty state shows only when a window exists with no items. With no
                      // window at all, nothing is drawn here.
                      if (window.items.isEmpty()) {
                          FsEmptyState("No calendar events", "No scheduled work was returned in this bounded window.")
                      }
                  }
              }
          }
      }
}
