/*
 * Previews a saved template through three API calls made one after another on the IO dispatcher.
 * The calls check workspace eligibility, confirm that the server copy still matches the item, and
 * then request the preview. After each call, the result is dropped if the settings state was
 * hidden or its visibility generation changed, and the busy flag is always cleared.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateItem
import ch.forwardslash.android.data.parseNativeTemplateDetail
import ch.forwardslash.android.data.parseNativeTemplatePreview
import ch.forwardslash.android.data.webhookWorkspaceEligible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun previewSaved(
    onSessionExpired: () -> Unit,
    state: TemplateSettingsState,
    generation: Long,
    workspaceId: String,
    item: NativeTemplateItem,
    api: ForwardslashApi,
) {
    try {
        val profile = withContext(Dispatchers.IO) { currentProfile(api) }
        // A 401 response reports session expiry but does not return. The following check then
        // discards the result if the screen was hidden or reopened after the generation was
        // captured.
        if (profile.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        if (!webhookWorkspaceEligible(profile, workspaceId)) {
            state.authorized = false
            state.fresh = false
            state.error = "Refresh current workspace membership before previewing."
            return
        }
        val current = withContext(Dispatchers.IO) { fetchCurrentTemplate(item, api) }
        if (current.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val currentDetail = parseNativeTemplateDetail(current, workspaceId, item.id)
        // A null detail or any content difference means the shown item is not what the server
        // holds, so no preview is requested.
        if (currentDetail == null || !currentDetail.sameContent(item)) {
            state.fresh = false
            state.error = current.message
                ?: "The saved template changed or is unavailable. Refresh before previewing."
            return
        }
        val response = withContext(Dispatchers.IO) { previewTemplate(api, item) }
        if (response.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        state.preview = parseNativeTemplatePreview(response)
        if (state.preview == null) {
            state.error = response.message ?: "The saved template could not be previewed."
        }
    } finally {
        // Runs on every exit, including early returns and exceptions.
        state.busy = false
    }
}
