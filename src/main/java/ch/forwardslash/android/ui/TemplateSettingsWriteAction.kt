/*
 * Runs one guarded write to the template library. It first checks the profile for workspace
 * membership. When no command was captured, it also re-reads templates and snippets and
 * revalidates the command against them. It then sends the command and either records the receipt
 * and bumps the reload counter, or keeps or drops the pending command based on the error. After
 * each awaited read, a visibility generation check abandons the work if the screen was hidden or
 * reopened.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateCommand
import ch.forwardslash.android.data.canStartNativeTemplateCommand
import ch.forwardslash.android.data.parseNativeTemplateLibrary
import ch.forwardslash.android.data.parseNativeTemplateReceipt
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.webhookWorkspaceEligible

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One library mutation that revalidates workspace membership, and for a fresh command the saved library, before sending. */
internal class TemplateSettingsWriteAction(
    private val onSessionExpired: () -> Unit,
    private val state: TemplateSettingsState,
    private val generation: Long,
    private val workspaceId: String,
    private val captured: NativeTemplateCommand?,
    private val command: NativeTemplateCommand,
    private val api: ForwardslashApi,
    private val reload: MutableState<Int>,
) {
    suspend fun run() {
        // Records whether the command left the device, so the finally block clears a fresh pending
        // command only when it was never sent.
        var sent = false
        try {
            val profile: ApiResponse = withContext(Dispatchers.IO) { currentProfile(api) }
            // A 401 reports the expired session but does not stop here; the eligibility check
            // below still decides whether to continue.
            if (profile.status == 401) onSessionExpired()
            // A changed generation means the screen was hidden or reopened meanwhile, so the
            // results are dropped without touching state, while busy is still cleared in finally.
            if (!state.visible || state.visibilityGeneration != generation) return
            if (!webhookWorkspaceEligible(profile, workspaceId)) {
                state.authorized = false
                state.error = profile.message
                    ?: "Current workspace membership could not be confirmed. This attempt was not sent."
                return
            }
            state.authorized = true
            // Only a fresh command, with nothing captured, is checked against a newly read library
            // before sending.
            if (captured == null) {
                val listing = withContext(Dispatchers.IO) { templateLibrary(api) }
                val snippets = withContext(Dispatchers.IO) { snippetLibrary(api) }
                if (listing.status == 401 || snippets.status == 401) onSessionExpired()
                if (!state.visible || state.visibilityGeneration != generation) return
                val templateItems = parseNativeTemplateLibrary(listing, workspaceId, "template")
                val snippetItems = parseNativeTemplateLibrary(snippets, workspaceId, "snippet")
                // If either list fails to parse, fresh is null and its flag is false, so the start
                // check refuses the send and the old items are kept.
                val fresh = if (templateItems == null || snippetItems == null) null else templateItems + snippetItems
                if (!canStartNativeTemplateCommand(command, fresh, fresh != null, false)) {
                    state.items = fresh ?: state.items
                    state.error = "The saved library changed or could not be read. This request was not sent. Refresh and review again."
                    return
                }
                state.items = fresh
            }
            // Set before the request, so an exception thrown while sending leaves pending in
            // place.
            sent = true
            val response = withContext(Dispatchers.IO) { executeTemplateCommand(api, command) }
            if (response.status == 401) onSessionExpired()
            val receipt = parseNativeTemplateReceipt(response, command, workspaceId)
            if (receipt != null) {
                state.pending = null
                state.reviewed = null
                state.draft = null
                state.bodyValue = TextFieldValue("")
                state.notice = receipt
                // Trigger a fresh read of the library.
                reload.value = reload.value + 1
            } else {
                // The status and error code decide whether pending stays for review, which in turn
                // chooses the fallback message below.
                if (!retainTargetCommand(response.status, response.errorCode, false, captured != null)) {
                    state.pending = null
                }
                state.error = response.message
                    ?: if (state.pending != null) "The library change is unconfirmed. Its captured request is held for review."
                    else "The library request was rejected. Refresh before changing it again."
            }
        } finally {
            if (!sent && captured == null && state.pending == command) state.pending = null
            state.busy = false
        }
    }
}
