/*
 * Fetches past contact imports in the given scope, stores them in history and switches the dialog
 * to the history stage. On failure it either ends the session or shows a message.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun loadHistory(scope: CoroutineScope, onSessionExpired: () -> Unit, loading: MutableState<Boolean>, error: MutableState<String?>, api: ForwardslashApi, history: MutableState<List<JSONObject>>, stage: MutableState<String>) {
    scope.launch {
        loading.value = true
        error.value = null
        api.contactImports()
            .onSuccess {
                history.value = it.values()
                stage.value = "history"
            }
            .onFailure {
                if (it.isSessionExpiration()) onSessionExpired() else error.value = it.userVisibleMessage()
            }
        // Reached after success or failure, so loading is cleared either way.
        loading.value = false
    }
}
