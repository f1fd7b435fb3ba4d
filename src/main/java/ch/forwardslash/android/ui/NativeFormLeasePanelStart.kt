/*
 * Starts the panel for one operation id: an optional recovery, then a load, both on
 * Dispatchers.IO, with the outcome published into the supplied Compose state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun nativeFormLeasePanelStart(
    recover: Boolean,
    current: () -> Boolean,
    onCompleted: () -> Unit,
    review: Boolean,
    id: String,
    forms: NativeFormWorkspace,
    presentation: NativePagePresentation,
    original: NativeFormCommand,
    reviewed: MutableState<NativeFormRead?>,
    errorText: MutableState<String?>,
    operation: MutableState<String?>,
) {
    try {
        if (recover) {
            withContext(Dispatchers.IO) {
                executeNativeFormLease(forms, presentation, original, current)
            }
        }
        // Each IO step is followed by a currency check, and a stale run returns without touching
        // reviewed or errorText.
        if (!current()) return@nativeFormLeasePanelStart
        val read = withContext(Dispatchers.IO) {
            nativeFormLeaseLoad(forms, presentation, original, current, review)
        }
        if (!current()) return@nativeFormLeasePanelStart
        // Order matters here: a completed read calls onCompleted even when review is requested and
        // a review is present.
        when {
            read?.completed != null -> onCompleted()
            review && read?.review != null -> reviewed.value = read
            else -> errorText.value =
                "The original request remains held. Actual scoped source evidence is unavailable or has not verified the acknowledged effect."
        }
    } finally {
        // The operation is cleared only if it still holds this id, so a newer operation is left in
        // place, also after an early return or an exception.
        if (operation.value == id) {
            operation.value = null
        }
    }
}
