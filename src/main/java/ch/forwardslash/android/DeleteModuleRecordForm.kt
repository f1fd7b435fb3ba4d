/*
 * Deletes a form record on the IO dispatcher and routes the result: success calls onBack, and
 * failure stores a message and clears the loading flag.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteModuleRecordForm(
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    api: ForwardslashApi,
    record: CrmModuleItem,
    formDeleteIdempotencyKey: MutableState<String>,
    formDeleteError: MutableState<String?>,
    formDeleteLoading: MutableState<Boolean>
) {
    val response = withContext(Dispatchers.IO) { api.deleteForm(record.id, formDeleteIdempotencyKey.value) }
    // After a 401, the error branch still runs.
    if (response.status == 401) onSessionExpired()
    if (response.isSuccess) {
        onBack()
    } else {
        formDeleteError.value = response.message ?: "The form could not be deleted."
        formDeleteLoading.value = false
    }
}
