/*
 * Keeps the outgoing saved-list state. A pending command sits in a hold slot as an Outgoing entry,
 * while the draft, the exports and enrollments keyed by string, and a busy flag are each backed by
 * Compose state. Composables that read any of these recompose when a new value is assigned.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.mutableStateOf
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingReceipt

internal class SavedListOutgoingState(private val slot: SavedListHoldSlot) {
    private val draftState = mutableStateOf<SavedListOutgoingCommand?>(null)
    /**
     * A change shows up only when a new map is assigned, and under the default structural
     * equality, assigning an equal map triggers no recomposition.
     */
    private val exportsState = mutableStateOf<Map<String, CrmReportResult>>(emptyMap())
    private val enrollmentsState =
        mutableStateOf<Map<String, SavedListOutgoingReceipt>>(emptyMap())
    private val busyState = mutableStateOf(false)

    var pending: SavedListOutgoingCommand?
        get() = (slot.value as? SavedListHeldCommand.Outgoing)?.command
        set(value) = if (value == null) {
            // Null clears the slot by the Outgoing class, and any other value is wrapped as an
            // Outgoing and captured.
            slot.clear(SavedListHeldCommand.Outgoing::class.java)
        } else {
            slot.capture(SavedListHeldCommand.Outgoing(value))
        }

    var draft: SavedListOutgoingCommand?
        get() = draftState.value
        set(value) {
            draftState.value = value
        }

    var exports: Map<String, CrmReportResult>
        get() = exportsState.value
        set(value) {
            exportsState.value = value
        }

    var enrollments: Map<String, SavedListOutgoingReceipt>
        get() = enrollmentsState.value
        set(value) {
            enrollmentsState.value = value
        }

    /**
     * Starts as false, and it is only a flag in state: nothing in this class sets it by itself.
     */
    var busy: Boolean
        get() = busyState.value
        set(value) {
            busyState.value = value
        }
}
