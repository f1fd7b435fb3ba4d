/*
 * Gathers the observable state for working with a saved list's members: the list and its evidence,
 * the search query and results, selections, an addition draft and its review. The pending member
 * command lives in the shared hold slot, so the slot's capture and release rules apply to it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ListMemberAddition
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListMemberEvidence
import ch.forwardslash.android.data.SavedListMemberReview

internal class SavedListMembersState(private val slot: SavedListHoldSlot = SavedListHoldSlot()) {
    /**
     * These two are plain fields, not snapshot state, so changing them does not trigger
     * recomposition.
     */
    var visibilityGeneration = 0L
    var visible = false
    var listId by mutableStateOf<String?>(null)
    var evidence by mutableStateOf<SavedListMemberEvidence?>(null)
    var actorId by mutableStateOf<String?>(null)
    var fresh by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var results by mutableStateOf<List<CrmModuleItem>>(emptyList())
    var selected by mutableStateOf<Map<String, String>>(emptyMap())
    var addition by mutableStateOf<ListMemberAddition?>(null)
    var additionActorId by mutableStateOf<String?>(null)
    var reviewed by mutableStateOf<SavedListMemberReview?>(null)
    /**
     * Reads as null whenever the slot holds a command of another kind; assigning null releases
     * only a held Members command, and assigning a command throws if another command or an
     * affected read is held.
     */
    var pending: SavedListMemberCommand?
        get() = (slot.value as? SavedListHeldCommand.Members)?.command
        set(value) = if (value == null) slot.clear(SavedListHeldCommand.Members::class.java) else slot.capture(SavedListHeldCommand.Members(value))
}
