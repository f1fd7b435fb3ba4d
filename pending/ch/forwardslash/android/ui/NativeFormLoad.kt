/*
 * Loads a native form on the IO dispatcher and publishes the read into shared Compose state, but
 * only while current() still reports the caller as active. A null read counts as an unverified
 * source, so an error message is set. If the interlock's failure code for this presentation is
 * 401, onSessionExpired is also called.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadNativeForm(
    current: () -> Boolean,
    writes: NativePageWriteInterlock,
    presentation: NativePagePresentation,
    onSessionExpired: () -> Unit,
    id: String,
    forms: NativeFormWorkspace,
    formId: String,
    observed: MutableState<NativeFormRead?>,
    error: MutableState<String?>,
    operation: MutableState<String?>
) {
    try {
        val read = withContext(Dispatchers.IO) {
            forms.load(presentation, formId, current, recoverMissing = false)
        }
        // This is checked after the IO hop because the caller may have been superseded while the
        // load ran. Returning here still runs the finally block.
        if (!current()) return
        observed.value = read
        if (read == null) {
            error.value =
                "The actual Form source could not be verified. Retained originals and edits remain private."
            if (writes.failure(presentation) == 401) onSessionExpired()
        }
    } finally {
        // Clear only this operation's guard.
        if (operation.value == id) operation.value = null
    }
}
