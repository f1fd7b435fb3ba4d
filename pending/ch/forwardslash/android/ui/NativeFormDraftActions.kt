/*
 * Shows a parked draft's status and its two actions, each guarded twice. The enabled flag reflects
 * the operation, lease and baseline at composition time. Each onClick then rechecks the render
 * state, the lease and the workspace's own restore or discard result before changing any UI state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeFormDraft
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormSource
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender

import java.util.UUID

/**
 * Card content for a parked unsent edit: explains its state and offers the
 * "Restore draft" / "Discard draft" TextButtons. Restore is only enabled while
 * the draft's baseline still matches the current source.
 */
@Composable
fun ColumnScope.NativeFormDraftActions(
    parked: NativeFormDraft,
    actual: NativeFormSource,
    writes: NativePageWriteInterlock,
    rendered: NativePageWriteRender,
    observed: MutableState<NativeFormRead?>,
    renderedObservation: NativeFormRead?,
    forms: NativeFormWorkspace,
    draftState: MutableState<NativeFormDraft?>,
    editor: MutableState<String?>,
    refresh: MutableState<Int>,
    operation: MutableState<String?>,
) {
    Text("A private unsent edit is retained. Source reads do not overwrite it.")
    // A baseline mismatch shows this warning and also disables Restore below, while Discard stays
    // available.
    if (parked.source.baseline != actual.baseline) {
        Text("The source changed. Restore is withheld; review current values and explicitly discard the old edit before starting a new one.")
    }
    // The conditions short-circuit left to right, so restore runs only after isRendered passes,
    // and the lease is checked after restore has been called.
    TextButton(
        onClick = {
            if (
                isRendered(writes, rendered, renderedObservation, observed)
                && forms.drafts.restore(actual, parked)
                && !writes.hasLease()
            ) {
                draftState.value = parked
                // Each restore gets a fresh random UUID, so repeated restores of the same draft
                // never give equal editor values.
                editor.value = UUID.randomUUID().toString()
            }
        },
        enabled = operation.value == null
            && !writes.hasLease()
            && parked.source.baseline == actual.baseline,
    ) { Text("Restore draft") }
    // Unlike Restore, the lease is checked before the workspace call, so discard is never called
    // while a lease is held.
    TextButton(
        onClick = {
            if (
                isRendered(writes, rendered, renderedObservation, observed)
                && !writes.hasLease()
                && forms.drafts.discard(actual, parked)
            ) {
                draftState.value = null
                // The counter changes on every discard, for example 3 becomes 4, so readers of
                // refresh see a new value each time.
                refresh.value += 1
            }
        },
        enabled = operation.value == null && !writes.hasLease(),
    ) { Text("Discard draft") }
}
