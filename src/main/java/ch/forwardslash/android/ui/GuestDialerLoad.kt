/*
 * Fetches the workspace's guest dialer access on the IO dispatcher and writes the result into
 * Compose state holders. The loading flag is always cleared, even if the call throws.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.parseGuestDialerAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGuestDialerAccess(
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    workspaceId: String,
    accessState: MutableState<GuestDialerAccess?>,
    freshState: MutableState<Boolean>,
    listIdState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val response = withContext(Dispatchers.IO) { guestDialerAccessRequest(api, workspaceId) }
        // A 401 notifies the session callback but does not stop processing, so the response is
        // still parsed below.
        if (response.status == 401) onSessionExpired()
        val parsed = parseGuestDialerAccess(response)
        if (parsed != null) {
            accessState.value = parsed
            freshState.value = true
            // A default list is chosen only when none is selected. For example, lists [a, b] give
            // a, and no lists give an empty string.
            if (listIdState.value.isEmpty()) listIdState.value = parsed.lists.firstOrNull()?.id ?: ""
        } else {
            // Only a 403 or 404 drops the previous grant; other failures keep it alongside the
            // error.
            if (response.status == 403 || response.status == 404) accessState.value = null
            errorState.value = response.message ?: "Guest dialer access could not be refreshed. Previous grants remain read-only."
        }
    } finally {
        loadingState.value = false
    }
}
