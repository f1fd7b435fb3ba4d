/*
 * Saves an attachment from a board task to a document URI the user picked, re-checking at every
 * stage that the request is still current. saveAttachment runs a fixed sequence: authorize the
 * actor, snapshot the board source, fetch metadata, parse a download capability, snapshot again,
 * fetch bytes, authorize and snapshot once more, then write. Each network or disk step runs on
 * Dispatchers.IO, and the chooserStillCurrent check is repeated after it, so a stale run stops
 * quietly. The shared state, saveTicket and saveUri are updated only by the finally block and the
 * final outcome checks.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentCapability
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.currentNativeBoardAttachmentChooser
import ch.forwardslash.android.data.currentNativeBoardAttachmentSave
import ch.forwardslash.android.data.currentNativeBoardAttachmentSaveCompletion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The stamp and access values pin this run to one operation, and each current check compares them
 * against state.
 */
internal class NativeBoardAttachmentSaveRunner(
    private val stamp: Long,
    private val access: Long,
    private val ticket: NativeBoardAttachmentSave,
    private val presenter: String,
    private val state: NativeBoardAttachmentsState,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val mounted: MutableState<Boolean>,
    private val api: ForwardslashApi,
    private val originalSession: () -> Boolean,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val uri: Uri,
    private val context: Context,
    private val saveUri: MutableState<Uri?>,
) {
    suspend fun saveAttachment() {
        // This is declared outside the try so the finally block can zero the downloaded bytes on
        // every exit path.
        var downloaded = null as ByteArray?
        try {
            // A null result from authorize ends the run here, and the finally block still releases
            // the operation.
            val authority = authorize(state, workspaceId, onSessionExpired, presenter, mounted, api, stamp, access, ticket.snapshot.source.actorId)?.actorId
                ?: return
            val downloadAuthority = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, ticket.snapshot.source.boardId, ticket.snapshot.source.seq, authority, stamp, access)
                ?: return
            // This is a lambda rather than a stored value, so each call re-reads saveTicket,
            // mounted and the session after any suspension point.
            val chooserStillCurrent = {
                current(state, presenter, mounted, stamp, access) &&
                    currentNativeBoardAttachmentChooser(ticket, saveTicket.value, presenter, mounted.value, state.access) &&
                    originalSession()
            }
            if (!chooserStillCurrent() || !currentNativeBoardAttachmentSave(ticket, saveTicket.value, presenter, downloadAuthority)) {
                // The error appears only when the chooser is still current, meaning the ticket no
                // longer matches the source snapshot. A stale presenter or session exits silently.
                if (chooserStillCurrent()) state.error = "The original task or file changed. Choose Save again from current source."
                return
            }
            val metadataResponse = withContext(Dispatchers.IO) {
                NativeBoardAttachmentCapabilityRequest(api, ticket, chooserStillCurrent)()
            }
            if (!chooserStillCurrent()) return
            // Both 401 and 403 clear access, but only 401 reports the session as expired.
            if (metadataResponse.status == 401 || metadataResponse.status == 403) {
                state.clearAccess()
                if (metadataResponse.status == 401) onSessionExpired()
                return
            }
            val capability = NativeBoardAttachmentCapability.parse(metadataResponse, workspaceId)
            if (capability == null) {
                state.error = "The file download is unavailable or uses an unsupported storage host. No local file bytes were written."
                return
            }
            // The source is snapshotted again because the board may have changed during the
            // metadata fetch.
            val finalDownloadAuthority = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, ticket.snapshot.source.boardId, ticket.snapshot.source.seq, authority, stamp, access)
                ?: return
            if (!chooserStillCurrent() || !currentNativeBoardAttachmentSave(ticket, saveTicket.value, presenter, finalDownloadAuthority)) return
            downloaded = withContext(Dispatchers.IO) {
                NativeBoardAttachmentDownload(api, capability, ticket, chooserStillCurrent)()
            }
            if (!chooserStillCurrent()) return
            // A null result from fetchAttachmentBytes is reported as a failure of host, TLS or
            // size verification.
            if (downloaded == null) {
                state.error = "The provider file could not be verified within the supported host, TLS and 25 MiB bounds."
                return
            }
            // Only the null case of this authorize result matters, and it aborts the run before
            // anything is written.
            authorize(state, workspaceId, onSessionExpired, presenter, mounted, api, stamp, access, authority)
                ?: return
            val finalWriteAuthority = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, ticket.snapshot.source.boardId, ticket.snapshot.source.seq, authority, stamp, access)
                ?: return
            if (!chooserStillCurrent() || !currentNativeBoardAttachmentSave(ticket, saveTicket.value, presenter, finalWriteAuthority)) return
            // The null check above guarantees this is non-null, and requireNotNull gives a
            // non-null value for the write call.
            val bytes = requireNotNull(downloaded)
            val saved = withContext(Dispatchers.IO) {
                NativeBoardAttachmentSaveToUri(chooserStillCurrent, uri, context, bytes, ticket)()
            }
            // The outcome is shown only when the run is still current. A save that finishes after
            // a newer run started is not reported.
            if (chooserStillCurrent()) {
                if (saved) state.saved(presenter, stamp, access)
                else state.error = "Saving did not complete. A partial or empty document may remain in the selected location."
            }
        } finally {
            // The buffer is zeroed in place whether the write succeeded, failed or threw.
            downloaded?.fill(0)
            state.finishOperation(presenter, stamp, access, false)
            // saveTicket and saveUri are cleared only when the completion check accepts this
            // ticket, so a newer save's ticket and URI stay in place.
            if (currentNativeBoardAttachmentSaveCompletion(ticket, saveTicket.value, current(state, presenter, mounted, stamp, access))) {
                saveTicket.value = null
                saveUri.value = null
            }
        }
    }
}
