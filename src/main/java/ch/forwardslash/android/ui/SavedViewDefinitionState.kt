/*
 * Holds the Compose-observable state of the saved view definition screen and folds server
 * responses into it. Each apply method reads an ApiResponse and updates rows, actor and freshness.
 * On denial or not-found statuses it drops the cached rows and filter preview, so nothing from an
 * earlier read remains. The members, outgoing, reports and order sub-states share one hold slot
 * with this class, so a held write of any kind lives in that same slot. The complete methods run
 * after an authoritative read and tell the slot whether the held command may be released.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.ReportWriteEvidence
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.SavedListAffectedRead
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListMemberEvidence
import ch.forwardslash.android.data.SavedListMemberReview
import ch.forwardslash.android.data.SavedListOrderReview
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.SavedViewWriteCommand
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.canReleaseReportWrite
import ch.forwardslash.android.data.canReleaseSavedListMemberWrite
import ch.forwardslash.android.data.canReleaseSavedListOrder
import ch.forwardslash.android.data.canReleaseSavedListOutgoing
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.savedViewMemberId

internal class SavedViewDefinitionState {
    /**
     * Shared by reference with the four sub-states below; pending reads and writes it through the
     * Definition variant.
     */
    private val slot = SavedListHoldSlot()
    val members = SavedListMembersState(slot)
    val outgoing = SavedListOutgoingState(slot)
    val reports = NativeReportsState(slot)
    val order = SavedListOrderState(slot)
    /**
     * Null means no usable definitions are known; access failures reset it to null rather than to
     * an empty list.
     */
    var rows by mutableStateOf<List<NativeSavedViewDefinition>?>(null)
    var actorId by mutableStateOf<String?>(null)
    var fresh by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var draft by mutableStateOf<SavedViewDefinitionDraft?>(null)
    var editorOpen by mutableStateOf(false)
    var filterDraft by mutableStateOf<SavedListFilterDraft?>(null)
    var filterEditorOpen by mutableStateOf(false)
    var filterPreview by mutableStateOf<CrmReportResult?>(null)
    var reviewed by mutableStateOf<SavedViewWriteReview?>(null)
    /**
     * True while a command is held or a confirming read is still required, whichever sub-state put
     * it there.
     */
    val hasListHold: Boolean get() = slot.value != null || slot.requiredRead != null
    val requiredRead: SavedListAffectedRead? get() = slot.requiredRead
    fun applyMembershipRead(
        response: ApiResponse,
        workspaceId: String,
        expectedActor: String? = null
    ): String? {
        val id = savedViewMemberId(response, workspaceId)
        // Rows are dropped on 401, 403 or 404, or on a success that names no member or a member
        // other than expectedActor; other failures such as 500 keep them.
        if (response.status in setOf(401, 403, 404) ||
            response.isSuccess && (id == null || expectedActor != null && id != expectedActor)
        ) {
            rows = null; fresh = false; filterPreview = null
        }
        // actorId is overwritten even when id is null, so a failed read also forgets the actor.
        actorId = id; return id
    }

    fun applyDefinitionRead(
        response: ApiResponse,
        workspaceId: String
    ): List<NativeSavedViewDefinition>? {
        val parsed = parseSavedViewDefinitions(response, workspaceId)
        // A failed parse keeps the previous rows unless the status shows lost access or a missing
        // workspace.
        if (parsed != null) { rows = parsed; return parsed }
        if (response.status in setOf(401, 403, 404)) {
            rows = null; fresh = false; filterPreview = null
        }
        return parsed
    }

    fun applyFilterSchemaAccess(response: ApiResponse) {
        // Unlike the membership and definition paths, 404 does not count as lost access here, but
        // actorId is cleared as well.
        if (response.status in setOf(401, 403)) {
            rows = null; fresh = false; actorId = null; filterPreview = null
        }
    }

    fun applyReportSourceAccess(response: ApiResponse) {
        // The sub-state runs first, then this state, so both react to the same status.
        reports.applySourceAccess(response); applyFilterSchemaAccess(response)
    }

    fun applyReportMembershipRead(response: ApiResponse, workspaceId: String): String? {
        // The returned id comes from reports; this call's own return is discarded, though it still
        // sets actorId and may clear rows.
        applyMembershipRead(response, workspaceId)
        return reports.applyMembershipRead(response, workspaceId)
    }

    fun completeDefinitionRead(
        authoritative: SavedListAffectedRead?,
        currentActorId: String?,
        rows: List<NativeSavedViewDefinition>
    ) {
        // A missing read or a held command of another kind yields null, so the slot is told not to
        // release.
        val command = (authoritative?.command as? SavedListHeldCommand.Definition)?.command
        // Release needs the current actor to equal the command's actor and every row to be in the
        // command's workspace; an empty rows list passes the workspace check.
        slot.complete(
            authoritative,
            command != null && currentActorId == command.actorId &&
                rows.all { it.workspaceId == command.workspaceId }
        )
    }

    fun completeOrderRead(
        authoritative: SavedListAffectedRead?,
        currentActorId: String?,
        rows: List<NativeSavedViewDefinition>
    ) {
        val command = (authoritative?.command as? SavedListHeldCommand.Order)?.command
        // Reuses the order release check with the given rows and actor, against a fresh review
        // built with 0 and fixed flag arguments.
        slot.complete(
            authoritative,
            command != null && canReleaseSavedListOrder(
                command,
                SavedListOrderReview(command, 0), rows, true, currentActorId, false, true, 0
            )
        )
    }

    fun completeMemberRead(
        authoritative: SavedListAffectedRead?,
        currentActorId: String?,
        id: String,
        evidence: SavedListMemberEvidence?
    ) {
        val command = (authoritative?.command as? SavedListHeldCommand.Members)?.command
        // Also requires the held command to target the list with this id, so a read of another
        // list cannot release it.
        slot.complete(
            authoritative,
            command != null && command.list.id == id && canReleaseSavedListMemberWrite(
                command,
                SavedListMemberReview(command, 0), evidence, true, currentActorId, false, true, 0
            )
        )
    }

    fun completeOutgoingRead(
        authoritative: SavedListAffectedRead?,
        currentActorId: String?,
        id: String,
        evidence: SavedListOutgoingEvidence?
    ) {
        val command = (authoritative?.command as? SavedListHeldCommand.Outgoing)?.command
        // Applies the same list-id guard as completeMemberRead before the outgoing release check.
        slot.complete(
            authoritative,
            command != null && command.list.id == id && canReleaseSavedListOutgoing(
                command,
                SavedListOutgoingReview(command, 0), evidence, true, currentActorId, false, true, 0
            )
        )
    }

    fun completeReportRead(
        authoritative: SavedListAffectedRead?,
        currentActorId: String?,
        evidence: ReportWriteEvidence?
    ) {
        val command = (authoritative?.command as? SavedListHeldCommand.Reports)?.command
        // Report commands are checked without a list id, so only the command kind, the actor and
        // the evidence decide release.
        slot.complete(
            authoritative,
            command != null && canReleaseReportWrite(
                command,
                ReportWriteReview(command, 0), evidence, true, currentActorId, false, true, 0
            )
        )
    }
    /**
     * Reads only a Definition hold; if another kind is held, this returns null even though
     * hasListHold is true.
     */
    var pending: SavedViewWriteCommand?
        get() = (slot.value as? SavedListHeldCommand.Definition)?.command
        set(value) {
            // Setting null passes the Definition class to clear rather than emptying the slot
            // outright; a non-null value is wrapped and captured.
            if (value == null) slot.clear(SavedListHeldCommand.Definition::class.java) else
                slot.capture(SavedListHeldCommand.Definition(value))
        }
    /**
     * These are plain fields, not Compose state, so changing them does not by itself trigger
     * recomposition.
     */
    var visible = false
    var visibilityGeneration = 0L
}
