/*
 * Refreshes the Targets screen in two requests run on the IO dispatcher: first the current-user
 * profile, which yields the workspace role, then the target list, which is parsed into state.data.
 * After each request the load stops silently if the screen was hidden or a newer visibility
 * generation began, so a late result never overwrites newer state. A failed step sets an error and
 * keeps the earlier list, except on 403 or 404. A review of a held write opens the release dialog
 * only when every access check passes, and the finally block clears loading on every exit.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TargetWriteCommand
import ch.forwardslash.android.data.TargetWriteReview
import ch.forwardslash.android.data.parseCrmTargets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("CyclomaticComplexMethod")
internal suspend fun load(
    workspaceId: String,
    generation: Long,
    discardEdits: Boolean,
    reviewHold: Boolean,
    held: TargetWriteCommand?,
    api: ForwardslashApi,
    state: TargetSettingsState,
    onSessionExpired: () -> Unit,
    releaseOpen: MutableState<Boolean>
) {
    try {
        val profile = withContext(Dispatchers.IO) { TargetsScreenWriteProfile(api) }
        if (profile.status == 401) onSessionExpired()
        // This check follows each request because visibility can change while it runs: a load
        // started under generation 3 that returns after the screen moved to 4 is dropped.
        if (!state.visible || state.visibilityGeneration != generation) return
        state.role = role(workspaceId = workspaceId, response = profile)
        if (state.role == null) {
            state.error = profile.message ?: "Current workspace membership could not be confirmed. Previous Targets remain read-only."
            return
        }
        val response = withContext(Dispatchers.IO) { TargetsScreenWriteList(api) }
        if (response.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val parsed = if (response.isSuccess) parseCrmTargets(response.body) else null
        if (parsed == null) {
            // A 403 or 404 clears the cached list; other failures keep it and report it as
            // read-only.
            if (response.status in setOf(403, 404)) state.data = null
            state.error = response.message ?: "Targets could not be refreshed. Previous values remain read-only."
            return
        }
        state.data = parsed
        state.fresh = parsed.optionsUnavailable.not()
        // Edits are discarded only when no write is pending, so the editor state behind an
        // in-flight write survives.
        if (discardEdits && state.pending == null) {
            state.editorOpen = false
            state.draft = null
            state.baseline = null
            state.conflict = false
        }
        // The held write may only be reviewed while it is still the pending one and admin access is confirmed.
        if (reviewHold && held != null && state.pending == held &&
            state.role in setOf("admin", "owner") && parsed.canManage && state.fresh
        ) {
            state.reviewed = TargetWriteReview(held, generation)
            releaseOpen.value = true
        } else if (reviewHold) {
            state.error = "A complete fresh Target list and current administrator access are required to review the local hold."
        }
    } finally {
        state.loading = false
    }
}
