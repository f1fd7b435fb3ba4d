/*
 * Resets the five form-surface states together, but only when the interlock returns no actor for
 * the presentation. It always assigns null and never any other value.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormDraft
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

/**
 * Clears all native-form surface state when no actor holds writes for the
 * given presentation.
 */
suspend fun nativeFormClearEffect(
    writes: NativePageWriteInterlock,
    presentation: NativePagePresentation,
    observed: MutableState<NativeFormRead?>,
    editor: MutableState<String?>,
    confirm: MutableState<NativeFormCommand?>,
    error: MutableState<String?>,
    draft: MutableState<NativeFormDraft?>,
) {
    // If an actor is present, nothing is touched and every state keeps its current value.
    val lease = writes.actor(presentation)
    if (lease == null) {
        observed.value = null
        editor.value = null
        confirm.value = null
        error.value = null
        draft.value = null
    }
}
