/*
 * Holds a saved-list-order command in two places: the pending one lives in a hold slot that may be
 * shared, and the draft is kept in Compose state so readers recompose when it changes.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.mutableStateOf
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListOrderCommand

internal class SavedListOrderState(private val slot: SavedListHoldSlot) {
    private val draftState = mutableStateOf<SavedListOrderCommand?>(null)

    var pending: SavedListOrderCommand?
        get() = (slot.value as? SavedListHeldCommand.Order)?.command
        set(value) = if (value == null) {
            // Null clears the slot by the Order class, and any other value is wrapped as an Order
            // and captured.
            slot.clear(SavedListHeldCommand.Order::class.java)
        } else {
            slot.capture(SavedListHeldCommand.Order(value))
        }

    var draft: SavedListOrderCommand?
        get() = draftState.value
        set(value) {
            draftState.value = value
        }
}
