/*
 * Bundles the email settings screen's Compose state holders, the workspace id and the API client
 * so that a load can be started with one argument-free suspend call. Every field is handed
 * unchanged to loadEmailSettings. The holders are shared references, so whatever that function
 * writes is seen by the composables reading the same states.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsEmailSignature
import kotlinx.coroutines.CoroutineScope

internal class EmailSettingsLoadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val pending: MutableState<EmailSettingsCommand?>,
    private val error: MutableState<String?>,
    private val fresh: MutableState<Boolean>,
    private val reviewed: MutableState<EmailSettingsCommand?>,
    private val releaseOpen: MutableState<Boolean>,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val api: ForwardslashApi,
    private val viewerUserId: MutableState<String>,
    private val viewerRole: MutableState<String?>,
    private val settings: MutableState<CrmEmailSettings?>,
    private val blackout: MutableState<List<String>?>,
    private val signatures: SnapshotStateMap<String, SettingsEmailSignature>,
    private val selectedSender: MutableState<String?>,
) {
    /**
     * Being an operator, this lets callers write action() from a coroutine. Each call forwards the
     * same holders, so repeated loads act on the same shared state.
     */
    suspend operator fun invoke() {
        // Named arguments keep the four MutableState<Boolean> holders and the three
        // EmailSettingsCommand? and String? holders from being swapped by position.
        loadEmailSettings(
            scope = scope,
            loading = loading,
            busy = busy,
            pending = pending,
            error = error,
            fresh = fresh,
            reviewed = reviewed,
            releaseOpen = releaseOpen,
            onSessionExpired = onSessionExpired,
            workspaceId = workspaceId,
            api = api,
            viewerUserId = viewerUserId,
            viewerRole = viewerRole,
            settings = settings,
            blackout = blackout,
            signatures = signatures,
            selectedSender = selectedSender,
        )
    }
}
