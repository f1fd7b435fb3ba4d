/*
 * Refreshes either the suppression register or the do-not-call register once and writes the
 * outcome into shared Compose states. Mode "suppression" fetches with queryPath and parses a
 * SuppressionRegister; any other mode fetches and parses the do-not-call list. A parsed success
 * replaces the list, clears needsRefresh and sets fresh. Any failure sets error, and a 403 also
 * empties the list. Last, a review request may reopen the release dialog.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionRegister
import ch.forwardslash.android.data.parseDncEntries
import ch.forwardslash.android.data.parseSuppressionRegister
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("CyclomaticComplexMethod", "LongParameterList")
internal class RegisterLoad(
    private val onSessionExpired: () -> Unit,
    private val mode: String,
    private val filterLabel: String,
    private val review: Boolean,
    private val captured: SafetyRegisterCommand?,
    private val api: ForwardslashApi,
    private val queryPath: String,
    private val register: MutableState<SuppressionRegister?>,
    private val loadedFilter: MutableState<String>,
    private val needsRefresh: MutableState<Boolean>,
    private val fresh: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val dnc: MutableState<List<DncEntry>?>,
    private val pending: MutableState<SafetyRegisterCommand?>,
    private val reviewed: MutableState<SafetyRegisterCommand?>,
    private val releaseOpen: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // The request runs on the IO dispatcher, so run can be launched from a main-thread
            // scope.
            val response = withContext(Dispatchers.IO) { if (mode == "suppression") api.getSuppressionRegister(queryPath) else api.getDncRegister() }
            // A 401 triggers onSessionExpired but does not return, so the failure branch below
            // still records an error.
            if (response.status == 401) onSessionExpired()
            if (mode == "suppression") {
                val refreshed = if (response.isSuccess) parseSuppressionRegister(response.body) else null
                if (refreshed != null) {
                    register.value = refreshed
                    loadedFilter.value = filterLabel
                    needsRefresh.value = false
                    fresh.value = true
                } else {
                    // A 403 clears the shown register; other failures keep the last loaded one.
                    if (response.status == 403) register.value = null
                    error.value = response.message ?: "The suppression register could not be refreshed."
                }
            } else {
                val refreshed = if (response.isSuccess) parseDncEntries(response.body) else null
                if (refreshed != null) {
                    dnc.value = refreshed
                    needsRefresh.value = false
                    fresh.value = true
                } else {
                    if (response.status == 403) dnc.value = null
                    error.value = response.message ?: "The do-not-call register could not be refreshed."
                }
            }
            // Offer the release dialog only if the command captured for review is still the pending one.
            if (review && fresh.value && captured != null && captured == pending.value) {
                reviewed.value = captured
                releaseOpen.value = true
            }
        } finally {
            // This runs in finally, so loading is cleared even if the request or parsing throws,
            // which re-enables controls gated on it.
            loading.value = false
        }
    }
}
