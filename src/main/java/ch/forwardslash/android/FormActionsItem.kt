/*
 * Renders the form section of a record's detail list: a heading, Edit and Delete buttons, and the
 * submissions panel. Each control only writes to MutableState objects handed in by the caller, so
 * whoever owns that state reacts to the change while this item keeps no state of its own.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.isFormPublished
import ch.forwardslash.android.ui.FormSubmissionsPanel
import java.util.UUID

// List item with the form actions (edit, delete) followed by the form submissions panel.
internal class FormActionsItem(private val editingForm: MutableState<Boolean>, private val formDeleteError: MutableState<String?>, private val formDeleteIdempotencyKey: MutableState<String>, private val confirmingFormDelete: MutableState<Boolean>, private val record: CrmModuleItem, private val api: ForwardslashApi, private val onSessionExpired: () -> Unit, private val reload: MutableState<Int>, private val onOpenContact: (String) -> Unit, private val loading: MutableState<Boolean>, private val detail: MutableState<CrmModuleItem>) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        Text(modifier = Modifier.padding(top = 20.dp, bottom = 8.dp), text = "Form actions and submissions", style = MaterialTheme.typography.titleMedium)
        // Keying remember on the state object keeps the same lambda across recompositions, and a
        // new one is built only if a different MutableState is passed in.
        val onEdit = remember(editingForm) {
            { editingForm.value = true }
        }
        // Both buttons read loading.value, so they recompose and stay disabled while loading is
        // true.
        TextButton(onClick = onEdit, enabled = !loading.value) {
            Text("Edit form")
        }
        // A fresh idempotency key is generated for every delete confirmation.
        val onDelete = remember(formDeleteError, formDeleteIdempotencyKey, confirmingFormDelete) {
            {
                // Clearing the error first means a message from an earlier attempt is not shown
                // next to the new confirmation.
                formDeleteError.value = null
                formDeleteIdempotencyKey.value = UUID.randomUUID().toString()
                confirmingFormDelete.value = true
            }
        }
        TextButton(onClick = onDelete, enabled = !loading.value) {
            Text("Delete form")
        }
        // Each call raises the counter by one, for example from 3 to 4, so anything observing
        // reload sees a new value on every call, whatever the number.
        val onReload = remember(reload) {
            { reload.value = reload.value + 1 }
        }
        // The published flag is recomputed from detail's current fields on every recomposition, so
        // it follows changes to detail.
        FormSubmissionsPanel(record.id, isFormPublished(detail.value.fields), api, onSessionExpired, onReload, onOpenContact)
    }
}
