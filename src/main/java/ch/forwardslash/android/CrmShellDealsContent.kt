/*
 * The shell's Pipeline, Tasks, Calls and Calendar screens. Pipeline and Calls open a record's
 * detail inside their screen, and Calendar opens a meeting's notes and controls; Back returns to
 * the board, list or agenda. Calls also offers Log call (CallLogDialog), which reloads the list.
 * Pipeline's deal is the shell's (deal); its company, person, campaign and project go to
 * onOpenDealLink with the screen or module that shows them.
 */
package ch.forwardslash.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.CalendarScreen
import ch.forwardslash.android.ui.CallLogDialog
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
    deal: MutableState<String?>,
    onOpenDealLink: (String, String) -> Unit,
) {
    val detailId = remember(screen) { mutableStateOf<String?>(null) }
    val back = detailId.value?.let { { detailId.value = null } }
    when (screen) {
        "Pipeline" -> NativeOpportunityScreen(api, workspaceId, remember { NativeOpportunityState() }, onSessionExpired,
            id = deal.value, onBack = deal.value?.let { { deal.value = null } }, onOpenRecord = { deal.value = it.id },
            onOpenCompany = { onOpenDealLink("Company detail", it) }, onOpenPerson = { onOpenDealLink("Contact detail", it) },
            onOpenCampaign = { onOpenDealLink("Campaigns", it) }, onOpenProject = { onOpenDealLink("Projects", it) })
        "Tasks" -> TaskListScreen(api, "Tasks", onSessionExpired = onSessionExpired)
        "Calls" -> {
            val calls = remember { NativeCallState() }
            val logging = remember { mutableStateOf(false) }
            if (detailId.value == null) TextButton(onClick = { logging.value = true }) { Text("Log call") }
            NativeCallsScreen(api, workspaceId, calls, onSessionExpired, id = detailId.value, onBack = back, onOpenCall = { detailId.value = it })
            if (logging.value) CallLogDialog(api, onSessionExpired, onDismiss = { logging.value = false }, onCreated = {
                logging.value = false
                calls.generation += 1
            })
        }
        "Calendar" -> detailId.value?.let { meetingId ->
            NativeMeetingNotesScreen(api, workspaceId, meetingId, remember { NativeMeetingNotesState() }, onSessionExpired, onBack = back)
        } ?: CalendarScreen(api, workspaceId, remember { NativeCalendarState() }, onSessionExpired, onOpenMeeting = { detailId.value = it })
    }
}
