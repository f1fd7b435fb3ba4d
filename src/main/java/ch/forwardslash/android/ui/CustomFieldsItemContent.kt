/*
 * Renders the custom-fields controls for a company inside a lazy list item: an error banner, then
 * either an Edit button or Save and Cancel buttons. All state lives in the MutableState holders
 * passed in, so the buttons only write to those holders and the caller's recomposition reflects
 * the changes. Starting an edit seeds the drafts from the loaded profile and sets
 * editingCustomFields, which flips the row to the Save/Cancel pair. Saving is handed to
 * saveCustomFields together with every holder it may update.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CompanyProfile
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.CustomFieldsItemContent(
    customFieldsError: MutableState<String?>,
    customFieldDrafts: MutableState<Map<String, Any?>>,
    profile: MutableState<CompanyProfile?>,
    editingCustomFields: MutableState<Boolean>,
    customFieldsSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    company: CrmCompany,
    onSessionExpired: () -> Unit,
    profileReload: MutableState<Int>,
    viewerRole: String,
) {
    // The banner sits above the button row and shows whenever an error message is set, whether or
    // not editing is active.
    customFieldsError.value?.let {
        FsBanner(it, true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A field is editable without a role restriction, for admins, or for viewers holding the required role
        val canEdit = !editingCustomFields.value && profile.value?.customFields?.values?.flatten().orEmpty().any { f ->
            f.restrictEditRole == null || viewerRole == "admin" || viewerRole == f.restrictEditRole
        }
        // The Save/Cancel branch is taken only while an edit is in progress.
        if (canEdit) {
            // The keys are the state holders themselves, so the lambda is rebuilt only if a holder
            // is swapped; it reads .value at click time and always sees current data.
            val onEdit = remember(customFieldDrafts, profile, customFieldsError, editingCustomFields) {
                {
                    // Fields from every group are flattened into one map keyed by field id; if two
                    // fields share an id, associate keeps the later one.
                    customFieldDrafts.value = profile.value?.customFields?.values?.flatten().orEmpty().associate { it.id to it.value }
                    customFieldsError.value = null
                    editingCustomFields.value = true
                }
            }
            TextButton(onClick = onEdit) { Text("Edit fields") }
        } else if (editingCustomFields.value) {
            val onSave = remember(profile, customFieldDrafts, editingCustomFields, customFieldsSaving, customFieldsError, scope, api, company, onSessionExpired, profileReload) {
                {
                    saveCustomFields(scope, profile, customFieldDrafts, editingCustomFields, customFieldsSaving, customFieldsError, onSessionExpired, api, company, profileReload)
                }
            }
            // Both buttons are disabled while customFieldsSaving is true, and the label switches
            // to "Saving…" for that time.
            TextButton(onClick = onSave, enabled = !customFieldsSaving.value) { Text(if (customFieldsSaving.value) "Saving…" else "Save fields") }
            val onCancel = remember(editingCustomFields, customFieldsError) {
                {
                    editingCustomFields.value = false
                    // The drafts are left untouched here because the next Edit click reseeds them
                    // from the profile.
                    customFieldsError.value = null
                }
            }
            TextButton(onClick = onCancel, enabled = !customFieldsSaving.value) { Text("Cancel") }
        }
    }
}
