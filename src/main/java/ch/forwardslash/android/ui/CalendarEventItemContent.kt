/*
 * Renders one lazy-list row for the calendar event at a given index in items. The row shows the
 * event title and a subtitle made of the capitalised type and the formatted start time. Clicking
 * the row either loads the event through loadCalendar or sets it as the preview, depending on the
 * event's id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CalendarEvent
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCalendarEvidence
import ch.forwardslash.android.data.NativeCalendarReview
import ch.forwardslash.android.data.formatCalendarEventDate
import kotlinx.coroutines.CoroutineScope

class CalendarEventItemContent(
    private val items: List<CalendarEvent>,
    private val state: NativeCalendarState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeCalendarReview?>,
    private val releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
    private val preview: MutableState<CalendarEvent?>,
) {
    /**
     * The index p2 must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val event = items[p2]
        // For example, type "meeting" gives "Meeting · " followed by the formatted startsAt; an
        // empty type stays empty.
        FsRecordRow(
            title = event.title,
            subtitle = "${event.type.replaceFirstChar { it.uppercase() }} · ${formatCalendarEventDate(event.startsAt)}",
            onClick = remember(
                event,
                state,
                scope,
                api,
                onSessionExpired,
                workspaceId,
            ) {
                {
                    // Only ids starting with "ce_", such as "ce_42", take the loading path keyed
                    // by apiId. Any other id only sets preview.
                    if (event.id.startsWith("ce_")) {
                        // This is set before loadCalendar is called, and loadCalendar receives the
                        // same state object.
                        state.selectedId = event.apiId
                        loadCalendar(
                            state,
                            scope,
                            queued,
                            review,
                            releaseReview,
                            api,
                            onSessionExpired,
                            workspaceId,
                        )
                    } else {
                        preview.value = event
                    }
                }
            },
        )
    }
}
