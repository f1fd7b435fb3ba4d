/*
 * Renders the company edit form's save button from MutableState holders owned by the caller. It
 * reads the edited fields against the stored company and sets savingEdit and editError while a
 * request runs. On success it turns showingEdit off and increments profileReload so the caller
 * reloads. The request runs on the IO dispatcher inside the caller's scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Company Detail edit save: enabled only when something changed, sends only the changed fields,
 * reloads the detail card on success and returns to read mode. A 401 calls [onSessionExpired].
 * The Button's onClick is `remember`ed against all the state it uses.
 */
@Composable
internal fun CompanyDetailSaveBar(
    company: CrmCompany,
    savingEdit: MutableState<Boolean>,
    editError: MutableState<String?>,
    editName: MutableState<String>,
    editDomain: MutableState<String>,
    editUrl: MutableState<String>,
    editDescription: MutableState<String>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    editKey: MutableState<String>,
    onSessionExpired: () -> Unit,
    showingEdit: MutableState<Boolean>,
    profileReload: MutableState<Int>,
) {
    // Enabled only when no save is running, the name is non-blank if the company already has one,
    // and at least one field differs from its stored value. For example, stored name "Acme" and
    // edited "Acme " trim to equal, so with the other fields unchanged the button stays disabled.
    val saveEnabled = !savingEdit.value &&
        (!company.hasName || editName.value.isNotBlank()) &&
        (editName.value.trim() != (company.name ?: "") ||
            editDomain.value != (company.domain ?: "") ||
            editUrl.value != (company.url ?: "") ||
            editDescription.value != (company.description ?: ""))
    // Every holder and collaborator is a key, so a new state object, scope or api rebuilds the
    // lambda instead of leaving a stale one captured.
    val onSaveClick: () -> Unit = remember(savingEdit, editError, editName, company, editDomain, editUrl, editDescription, scope, api, editKey, onSessionExpired, showingEdit, profileReload) {
        {
            savingEdit.value = true
            editError.value = null
            // A blank name, or one that trims to the stored value, becomes null, so a name is
            // never sent as blank.
            val name = if (editName.value.trim().isNotEmpty() && editName.value.trim() != (company.name ?: "")) {
                editName.value.trim()
            } else null
            // Unlike the name, these are compared and sent untrimmed, so clearing a stored value
            // sends an empty string.
            val domain = if (editDomain.value != (company.domain ?: "")) editDomain.value else null
            val url = if (editUrl.value != (company.url ?: "")) editUrl.value else null
            val description = if (editDescription.value != (company.description ?: "")) editDescription.value else null
            scope.launch {
                val r = withContext(Dispatchers.IO) {
                    api.updateCompany(
                        id = company.id,
                        name = name, domain = domain, idempotencyKey = editKey.value, url = url, description = description,
                    )
                }
                if (r.status == 401) onSessionExpired()
                if (r.isSuccess) {
                    // Leave edit mode and reload the detail card so the updated values show.
                    showingEdit.value = false
                    profileReload.value++
                } else {
                    editError.value = r.message ?: "The company could not be updated."
                }
                // Runs after either outcome, so the button re-enables whether the save succeeded
                // or failed.
                savingEdit.value = false
            }
        }
    }
    Button(onClick = onSaveClick, enabled = saveEnabled) {
        Text(if (savingEdit.value) "Saving…" else "Save changes")
    }
}
