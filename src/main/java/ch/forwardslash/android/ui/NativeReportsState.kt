/*
 * Holds the Compose state of the native reports screen: query inputs, schema, results, export,
 * saved lists, actor and write evidence. Membership and source-access responses wipe every value
 * derived from the current access when that access is lost, and each wipe bumps accessGeneration.
 * The pending write command is not held locally but in the shared SavedListHoldSlot, read and
 * written through it and limited to the Reports variant.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.mutableStateOf

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteEvidence
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.savedViewMemberId

class NativeReportsState internal constructor(private val slot: SavedListHoldSlot) {
    /**
     * Starts at 0 and changes only in clearCurrentProjections, so it counts how many wipes have
     * happened.
     */
    var accessGeneration = 0L
        private set
    val entity = mutableStateOf("company")
    val fields = mutableStateOf(emptyList<CrmReportField>())
    val conditions = mutableStateOf(emptyList<CrmReportCondition>())
    val nestedMode = mutableStateOf(false)
    val filterTree = mutableStateOf<NativeListFilterNode?>(null)
    val groupBy = mutableStateOf("")
    val schemaEntity = mutableStateOf<String?>(null)
    val schemaLoading = mutableStateOf(false)
    val schemaReload = mutableStateOf(0)
    val result = mutableStateOf<CrmReportResult?>(null)
    val activeQuery = mutableStateOf<NativeReportQuery?>(null)
    val exportResult = mutableStateOf<CrmReportResult?>(null)
    val exportQuery = mutableStateOf<NativeReportQuery?>(null)
    val error = mutableStateOf<String?>(null)
    val notice = mutableStateOf<String?>(null)
    val loading = mutableStateOf(false)
    val listName = mutableStateOf("")
    val savedListId = mutableStateOf<String?>(null)
    val savedListName = mutableStateOf<String?>(null)
    val savedReports = mutableStateOf<List<CrmModuleItem>?>(null)
    val savedReportsLoading = mutableStateOf(false)
    val savedReportsError = mutableStateOf<String?>(null)
    val actorId = mutableStateOf<String?>(null)
    val evidence = mutableStateOf<ReportWriteEvidence?>(null)
    val fresh = mutableStateOf(false)
    val draft = mutableStateOf<ReportWriteCommand?>(null)

    /**
     * Resets results, export, saved lists, schema fields, evidence, actor and freshness, but keeps
     * the user's inputs such as entity, conditions, filterTree, groupBy and listName.
     */
    private fun clearCurrentProjections() {
        accessGeneration++
        result.value = null
        activeQuery.value = null
        exportResult.value = null
        exportQuery.value = null
        savedReports.value = null
        savedListId.value = null
        savedListName.value = null
        fields.value = emptyList()
        schemaEntity.value = null
        evidence.value = null
        actorId.value = null
        fresh.value = false
    }

    fun applyMembershipRead(response: ApiResponse, workspaceId: String): String? {
        val memberId = savedViewMemberId(response, workspaceId)
        // Wipes on 401, 403 or 404, or on a success that yields no member id; other failures, such
        // as 500, keep projections. actorId is then set to the read value in every case.
        if (response.status in setOf(401, 403, 404) || response.isSuccess && memberId == null) clearCurrentProjections()
        actorId.value = memberId
        return memberId
    }

    fun applySourceAccess(response: ApiResponse) {
        // Only 401 and 403 wipe here; unlike applyMembershipRead, a 404 leaves projections in
        // place.
        if (response.status in setOf(401, 403)) clearCurrentProjections()
    }

    /**
     * Reads null when the slot is empty or holds a command of another variant.
     */
    var pending: ReportWriteCommand?
        get() = (slot.value as? SavedListHeldCommand.Reports)?.command
        set(value) {
            // Assigning null clears the slot by the Reports class; any other value is wrapped and
            // captured.
            if (value == null) slot.clear(SavedListHeldCommand.Reports::class.java)
            else slot.capture(SavedListHeldCommand.Reports(value))
        }
}
