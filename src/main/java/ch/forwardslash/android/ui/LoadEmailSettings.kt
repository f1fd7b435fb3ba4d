/*
 * Loads email settings for one workspace: it fetches the profile, checks that its tenant matches
 * the workspace, then fetches the settings and applies them through the caller's getter and setter
 * lambdas. All screen state lives with the caller, and only the signatures map is written to
 * directly. Each request runs on the IO dispatcher, and the loading flag is cleared on every exit,
 * including early returns and exceptions.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsEmailSignature
import ch.forwardslash.android.data.parseAccountSettings
import ch.forwardslash.android.data.parseCrmEmailSettings
import ch.forwardslash.android.data.parseWorkspaceContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadEmailSettings(
    workspaceId: String,
    preservePendingState: Boolean,
    reviewedReference: EmailSettingsCommand?,
    updateReviewedState: Boolean,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    setViewerUserId: (String) -> Unit,
    setError: (String) -> Unit,
    setViewerRole: (String?) -> Unit,
    setSettings: (CrmEmailSettings?) -> Unit,
    setFresh: (Boolean) -> Unit,
    readPending: () -> EmailSettingsCommand?,
    setReviewed: (EmailSettingsCommand) -> Unit,
    setReleaseOpen: (Boolean) -> Unit,
    readBlackout: () -> List<String>?,
    setBlackout: (List<String>) -> Unit,
    signatures: SnapshotStateMap<String, SettingsEmailSignature>,
    readSelectedSender: () -> String,
    setSelectedSender: (String) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    try {
        val profileResponse = withContext(Dispatchers.IO) { fetchProfile(api) }
        // A 401 calls onSessionExpired but does not stop the function, so the failed response then
        // falls through to the error path below.
        if (profileResponse.status == 401) onSessionExpired()
        val account = profileResponse.takeIf { it.isSuccess }?.let { parseAccountSettings(it.body) }
        val context = profileResponse.body?.optJSONObject("data")
            ?.let(::parseWorkspaceContext)
        // The profile must belong to the workspace being edited before settings are loaded.
        if (account == null || context?.tenantId != workspaceId) {
            setViewerUserId("")
            setError(profileResponse.message ?: "Refresh the current workspace before changing email settings.")
            return
        }
        setViewerUserId(account.user.id)
        val role = context.options.firstOrNull { it.id == workspaceId }?.role
        setViewerRole(role)
        val settings = withContext(Dispatchers.IO) { fetchEmailSettings(api) }
        if (settings.status == 401) onSessionExpired()
        settings.takeIf { it.isSuccess }?.let { parseCrmEmailSettings(it.body) }?.let { parsed ->
            setSettings(parsed)
            setFresh(true)
            // The reference is marked reviewed only if it still equals the pending command, so a
            // command changed while the fetch was running is not marked.
            if (updateReviewedState && reviewedReference != null && reviewedReference == readPending()) {
                setReviewed(reviewedReference)
                setReleaseOpen(true)
            }
            // The server blackout replaces the local one when none is held yet, or when pending
            // state is preserved and nothing is pending.
            if (readBlackout() == null || (preservePendingState && readPending() == null)) setBlackout(parsed.blackout)
            parsed.senders.forEach { sender ->
                if (!signatures.containsKey(sender.id) || (preservePendingState && readPending() == null)) {
                    // Existing signature drafts are kept unless that same reset rule applies, and
                    // senders with no server signature get empty fields.
                    signatures[sender.id] = parsed.signatures[sender.id] ?: SettingsEmailSignature("", "")
                }
            }
            val selectedStillValid = parsed.senders.any { it.id == readSelectedSender() }
            // If the selected sender is gone, for example "a" with senders [b, c], then "b" is
            // selected, and an empty sender list yields an empty id.
            if (!selectedStillValid) setSelectedSender(parsed.senders.firstOrNull()?.id.orEmpty())
        } ?: run {
            // Only 403 and 404 clear the settings and the viewer id, while other failures keep the
            // earlier settings in place.
            if (settings.status in setOf(403, 404)) {
                setSettings(null)
                setViewerUserId("")
            }
            setError(settings.message ?: "Email settings could not be loaded. Your drafts remain here.")
        }
    } finally {
        setLoading(false)
    }
}
