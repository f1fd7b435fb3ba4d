/*
 * Renders the create-campaign button and runs its submit: a click sets saving, clears the error
 * and launches the API call on the caller's scope, on the IO dispatcher. Success goes to
 * onCreated; failure shows the server message or a fallback.
 */
package ch.forwardslash.android

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CreateCampaignDialogContent(scope: CoroutineScope, api: ForwardslashApi, onSessionExpired: () -> Unit, onCreated: () -> Unit, saving: MutableState<Boolean>, name: MutableState<String>, error: MutableState<String?>) {
    // A blank name or a request in flight disables the button.
    val enabled = !saving.value && name.value.isNotBlank()
    val retryKey = remember(name.value) { UUID.randomUUID().toString() }
    Button(
        onClick = {
            saving.value = true
            error.value = null
            val clientKey = retryKey
            scope.launch {
                // clientKey stays the same for the same name, so a retry after failure is sent
                // with the same key.
                val response = withContext(Dispatchers.IO) { api.createCampaign(name.value, clientKey) }
                // A 401 is not a success, so after onSessionExpired the else branch still sets
                // error and clears saving.
                if (response.status == 401) onSessionExpired()
                if (response.isSuccess) onCreated() else {
                    error.value = response.message ?: "The campaign was not created."
                    saving.value = false
                }
            }
        },
        enabled = enabled
    ) { Text(if (saving.value) "Creating…" else "Create") }
}
