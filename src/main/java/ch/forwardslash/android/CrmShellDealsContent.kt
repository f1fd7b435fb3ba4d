/*
 * The shell's Pipeline, Tasks, Calls and Calendar screens. Pipeline and Calls open a record's
 * detail inside their screen, and Calendar opens a meeting's notes and controls; Back returns to
 * the board, list or agenda.
 */
package ch.forwardslash.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.CalendarScreen
import ch.forwardslash.android.ui.NativeCallState
import ch.forwardslash.android.ui.NativeCallsScreen
import ch.forwardslash.android.ui.NativeMeetingNotesScreen
import ch.forwardslash.android.ui.NativeMeetingNotesState
import ch.forwardslash.android.ui.NativeCalendarState
import ch.forwardslash.android.ui.NativeOpportunityScreen
import ch.forwardslash.android.ui.NativeOpportunityState
import ch.forwardslash.android.ui.TaskListScreen

@Composable
internal fun CrmShellDealsContent(
    api: ForwardslashApi,
    workspaceId: String,
    screen: String,
    onSessionExpired: () -> Unit,
) {
    val detailId = remember(screen) { mutableStateOf<String?>(null) }
    val back = detailId.value?.let { { detailId.value = null } }
    when (screen) {
        "Pipeline" -> NativeOpportunityScreen(api, workspaceId, remember { NativeOpportunityState() }, onSessionExpired,
            id = detailId.value, onBack = back, onOpenRecord = { detailId.value = it.id })
        "Tasks" -> TaskListScreen(api, "Tasks", onSessionExpired = onSessionExpired)
        "Calls" -> NativeCallsScreen(api, workspaceId, remember { NativeCallState() }, onSessionExpired,
            id = detailId.value, onBack = back, onOpenCall = { detailId.value = it })
        "Calendar" -> detailId.value?.let { meetingId ->
            NativeMeetingNotesScreen(api, workspaceId, meetingId, remember { NativeMeetingNotesState() }, onSessionExpired, onBack = back)
        } ?: CalendarScreen(api, workspaceId, remember { NativeCalendarState() }, onSessionExpired, onOpenMeeting = { detailId.value = it })
    }
}
