/*
 * Runs one save-or-import pass for a chosen CSV file. It fetches the profile, confirms the acting
 * member, and loads a fresh board snapshot. It then either reads the picked file into the board's
 * file map or writes the captured snapshot to the chosen uri. After each IO suspension it rechecks
 * that the request and ticket are still current. It always clears busy, and clears the pending
 * selection when that selection is still this ticket.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvFile
import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import ch.forwardslash.android.data.currentNativeBoardCsvFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSelectedCsv(
    stamp: Long,
    access: Long,
    ticket: NativeBoardCsvFileTicket,
    state: NativeBoardCsvState,
    api: ForwardslashApi,
    mounted: MutableState<Boolean>,
    fileTicket: MutableState<NativeBoardCsvFileTicket?>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    context: Context,
    uri: Uri?,
    boardId: String,
    fileUri: MutableState<Uri?>
) {
    try {
        val session = withContext(Dispatchers.IO) { api.getProfile() }
        // Any suspension can outlive a newer selection or the screen leaving, so a stale stamp,
        // access or replaced ticket ends the pass silently.
        if (!isCurrent(state, mounted, stamp, access) || fileTicket.value != ticket) return
        // The member resolved from the fresh profile must match the ticket's actor, or the pass
        // stops without reading or writing.
        if (resolveMember(onSessionExpired, state, workspaceId, session, ticket.source.actorId) != ticket.source.actorId) return
        val check = loadSnapshot(onSessionExpired, state, workspaceId, api, mounted, ticket.source.boardId, ticket.source.actorId, stamp, access) ?: return
        // This second gate runs after the snapshot load and reports, rather than ignores, a file
        // tied to an older board or session.
        if (!isCurrent(state, mounted, stamp, access) || !currentNativeBoardCsvFile(ticket, fileTicket.value, mounted.value, check)) {
            state.error = "The selected file belongs to an older board or session. Choose it again from current source."
            return
        }
        // A ticket without captured csv means import, so the picked file is read into state
        // instead of anything being written out.
        if (ticket.csv == null) {
            if (!state.writeAllowed || state.holdsIntent || check.board?.canWrite != true) {
                state.error = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
                return
            }
            val selected = withContext(Dispatchers.IO) { readCsvResult(context, uri) }
            // Read results apply only if nothing changed during the read and no intent is held; a
            // success adds the file under boardId and marks state fresh.
            if (isCurrent(state, mounted, stamp, access) && fileTicket.value == ticket && !state.holdsIntent) {
                selected.getOrNull()?.let { csv ->
                    state.files = state.files + (boardId to NativeBoardCsvFile("Selected CSV", csv))
                    state.fresh = true
                }
                if (selected.exceptionOrNull() != null) state.error = "Choose nonempty UTF-8 CSV within 4 MB and 1,000,000 UTF-16 characters."
            }
            return
        }
        // Otherwise the ticket carries a snapshot, which saveCsv writes out; its boolean result
        // picks the notice or the error.
        val saved = withContext(Dispatchers.IO) { saveCsv(stamp, access, ticket, state, mounted, fileTicket, context, uri) }
        if (isCurrent(state, mounted, stamp, access) && fileTicket.value == ticket) {
            if (saved) state.notice = "The captured CSV snapshot was saved." else state.error = "The CSV file could not be saved."
        }
    } finally {
        // Release the busy flag and drop the pending file only if it is still this ticket.
        state.busy = false
        if (fileTicket.value == ticket) {
            fileTicket.value = null
            fileUri.value = null
        }
    }
}
