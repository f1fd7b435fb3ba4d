/*
 * Refreshes one workspace's template and snippet libraries into the shared settings state, after
 * first confirming that the user is eligible, and does all fetching off the main thread. Both
 * libraries must parse before the items change, so a partial result never replaces the shown
 * content. The loading flag is cleared on every exit, including early returns and exceptions.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateCommand
import ch.forwardslash.android.data.NativeTemplateReview
import ch.forwardslash.android.data.parseNativeTemplateLibrary
import ch.forwardslash.android.data.webhookWorkspaceEligible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTemplateLibrary(
    workspaceId: String,
    api: ForwardslashApi,
    state: TemplateSettingsState,
    reviewHold: Boolean,
    held: NativeTemplateCommand?,
    releaseOpen: MutableState<Boolean>,
    generation: Long,
    onSessionExpired: () -> Unit,
) {
    try {
        // A 401 only reports expiry and does not stop the load; the eligibility check below still
        // runs on the same response.
        val user = withContext(Dispatchers.IO) { api.currentUser() }; if (user.status == 401) onSessionExpired()
        // Results are dropped once the screen was hidden or reopened meanwhile.
        if (!state.visible || state.visibilityGeneration != generation) return
        if (!webhookWorkspaceEligible(user, workspaceId)) {
            state.error = user.message ?: "Refresh an active membership in this workspace before managing templates."
            return
        }
        state.authorized = true
        val templates = withContext(Dispatchers.IO) { api.getNativeTemplateLibrary("template") }
        val snippets = withContext(Dispatchers.IO) { api.getNativeTemplateLibrary("snippet") }
        if (templates.status == 401 || snippets.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val parsedTemplates = parseNativeTemplateLibrary(templates, workspaceId, "template")
        val parsedSnippets = parseNativeTemplateLibrary(snippets, workspaceId, "snippet")
        if (parsedTemplates == null || parsedSnippets == null) {
            // A 403 or 404 on either call drops the items and the authorization. Any other failure
            // keeps the previous items in place.
            if (templates.status in setOf(403, 404) || snippets.status in setOf(403, 404)) { state.items = null; state.authorized = false }
            // The template message takes priority when the template parse failed; otherwise the
            // snippet message is used, and the fixed text applies when that message is null.
            state.error = (if (parsedTemplates == null) templates.message else snippets.message) ?: "The complete library could not be refreshed. Previous content remains read-only."
            return
        }
        state.items = parsedTemplates + parsedSnippets; state.fresh = true
        // The release dialog reopens only when the held command still equals the pending one. If
        // the pending command changed during the load, no review is restored.
        if (reviewHold && held != null && state.pending == held) {
            state.reviewed = NativeTemplateReview(held, generation)
            releaseOpen.value = true
        }
    } finally {
        state.loading = false
    }
}
