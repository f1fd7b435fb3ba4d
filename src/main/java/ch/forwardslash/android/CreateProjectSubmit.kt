/*
 * Submits a trimmed project name with a client key stored per name in keys, then routes the result
 * to onCreated, or to error and saving on failure.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createProjectSubmit(api: ForwardslashApi, onSessionExpired: () -> Unit, onCreated: () -> Unit, name: MutableState<String>, keys: MutableState<Map<String, String>>, error: MutableState<String?>, saving: MutableState<Boolean>) {
    // Trimming makes "Alpha " and "Alpha" share one key.
    val submittedName = name.value.trim()
    // Reuse the key already issued for this name so a retry stays idempotent.
    val clientKey = keys.value[submittedName] ?: UUID.randomUUID().toString()
    // The key is stored before the request, so a failed call leaves it for the retry; each
    // distinct name adds one entry.
    keys.value = keys.value + (submittedName to clientKey)
    val response = withContext(Dispatchers.IO) {
        runCatching { api.createProject(submittedName, clientKey) }
            .getOrElse { ApiResponse(400, null, "INVALID_PROJECT", it.message) }
    }
    if (response.status == 401) onSessionExpired()
    if (response.isSuccess) onCreated() else {
        error.value = response.message ?: "The project was not created."
        saving.value = false
    }
}
