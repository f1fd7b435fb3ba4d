/*
 * Sends a page command off the main thread and applies its outcome to shared Compose state. A
 * parsed receipt closes every dialog and editor, selects the returned page, shows a notice and
 * bumps the reload counter. Otherwise an error is shown and the pending request may be dropped.
 * Every write after the request is gated by valid.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageCommand
import ch.forwardslash.android.data.parsePageReceipt
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runPageCommand(
    api: ForwardslashApi,
    command: PageCommand,
    presentation: NativePagePresentation,
    valid: () -> Boolean,
    onSessionExpired: () -> Unit,
    captured: PageCommand?,
    pendingJson: MutableState<String?>,
    createOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    editing: MutableState<String?>,
    settingsOpen: MutableState<Boolean>,
    selected: MutableState<String?>,
    notice: MutableState<String?>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>

) {


    try {
        val r = withContext(Dispatchers.IO) {
            api.executePageCommand(command, presentation, valid, captured != null)
        }
        // A stale call writes nothing here, and the finally block also leaves busy untouched.
        if (!valid()) return
        // Parsing still runs after a 401, so the error branch can fill error as well.
        if (r.status == 401) onSessionExpired()
        val result = parsePageReceipt(r, command)
        if (result != null) {
            pendingJson.value = null
            createOpen.value = false
            renameOpen.value = false
            editing.value = null
            settingsOpen.value = false
            selected.value = result.pageId
            // Any action not listed gets the generic notice.
            notice.value = when (command.action) {
                "delete" -> "Section deleted."
                "publish" -> "Page published."
                "unpublish" -> "Page returned to draft."
                else -> "Page change recorded."
            }
            // Incrementing, for example from 3 to 4, tells observers to refetch.
            reload.value += 1
        } else {
            // The pending JSON is cleared only when retainTargetCommand returns false for this
            // status, error code and capture flag.
            if (!retainTargetCommand(
                    r.status,
                    r.errorCode,
                    false,
                    captured != null
                )
            ) pendingJson.value = null
            error.value =
                r.message ?: "This change is unconfirmed. Retry the captured request before starting another change."
        }
    } finally {
        // busy is cleared here only, on success, failure or exception, provided the call is still
        // valid.
        if (valid()) busy.value = false
    }
}
