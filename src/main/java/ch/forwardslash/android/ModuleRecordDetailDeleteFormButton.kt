/*
 * Renders a delete button for the shown module record. A click marks loading, clears any earlier
 * error and launches the deletion in the given scope. The two MutableState values are shared with
 * the caller, so the caller sees progress and errors.
 */
package ch.forwardslash.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ModuleRecordDetailDeleteFormButton(
    formDeleteLoading: MutableState<Boolean>,
    formDeleteError: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    record: CrmModuleItem,
    formDeleteIdempotencyKey: MutableState<String>,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
) {
    // Disabled while loading is true, so repeated taps cannot start parallel deletes; the label
    // switches to the progress text at the same time.
    TextButton(
        enabled = !formDeleteLoading.value,
        onClick = {
            formDeleteLoading.value = true
            formDeleteError.value = null
            scope.launch {
                // Loading was set to true before launch, so the button stays disabled until this
                // call resets it through formDeleteLoading. The idempotency key state is passed
                // through rather than read here.
                deleteModuleRecordForm(
                    onSessionExpired = onSessionExpired,
                    onBack = onBack,
                    api = api,
                    record = record,
                    formDeleteIdempotencyKey = formDeleteIdempotencyKey,
                    formDeleteError = formDeleteError,
                    formDeleteLoading = formDeleteLoading,
                )
            }
        },
    ) { Text(if (formDeleteLoading.value) "Deleting…" else "Delete form", color = MaterialTheme.colorScheme.error) }
}
