/*
 * Saves a contact's edited custom fields, then updates the form's saving, editing and error
 * states.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveContactCustomFields(
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
    mounted: MutableState<Boolean>,
    currentChangesAllowed: State<() -> Boolean>,
    api: ForwardslashApi,
    contactId: String,
    changed: List<Pair<String, Any?>>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The request runs on the IO dispatcher; a null response ends the save and clears only the
    // saving flag.
    val response = withContext(Dispatchers.IO) { contactFieldsResponse(mounted, currentChangesAllowed, api, contactId, changed) }
    if (response == null) {
        setSaving(saving, false)
        return
    }
    // Checked again after the request, since mounted or the allowed check may have changed while
    // it ran.
    if (!canChange(mounted, currentChangesAllowed)) {
        setSaving(saving, false)
        return
    }
    // A 401 reports the expired session without returning, so the success check still runs.
    if (response.status == 401) onSessionExpired()
    if (response.isSuccess) {
        setEditing(editing, false)
        onSaved()
    } else {
        setError(error, response.message ?: "Contact fields could not be updated.")
    }
    setSaving(saving, false)
}
