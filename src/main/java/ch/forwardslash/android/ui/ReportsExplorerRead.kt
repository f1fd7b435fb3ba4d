/*
 * Runs one reports-explorer refresh as a chain of reads, each on the IO dispatcher: profile
 * membership, report schema, saved-list definitions and, if a query was submitted, one result
 * page. After every read it confirms the request is still current and stops otherwise, so a stale
 * response never reaches the caller's Compose state. Accepted results go into the caller's
 * MutableState holders and into the NativeReportsState evidence. That evidence then decides
 * whether a held-list release sheet, a continued review or a new write confirmation may open.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteEvidence
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.SavedListAffectedRead
import ch.forwardslash.android.data.nativeListFilterDefault
import ch.forwardslash.android.data.canReleaseReportWrite
import ch.forwardslash.android.data.canStartReportWrite
import ch.forwardslash.android.data.captureReportWrite
import ch.forwardslash.android.data.isCurrentNativeReportRead
import ch.forwardslash.android.data.parseNativeReportQueryResult
import ch.forwardslash.android.data.parseNativeReportSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * stamp and accessStamp identify this read. After each fetch they are compared with the live
 * visibility, generation and access generation. A cursor of null means a first-page read, and a
 * non-null cursor means a continuation page.
 */
internal suspend fun readReportsExplorer(
    stamp: Long,
    evidence: NativeReportsState,
    accessStamp: Long,
    sessionExpired: () -> Unit,
    parent: SavedViewDefinitionState,
    workspace: String,
    schemaEntity: String,
    submitted: NativeReportQuery?,
    submittedCursor: String?,
    answerConcurrentSave: Boolean,
    releaseListCommand: ReportWriteCommand?,
    affectedList: SavedListAffectedRead?,
    continuationCommand: ReportWriteCommand?,
    pendingList: String?,
    api: ForwardslashApi,
    visibleRef: MutableState<Boolean>,
    generationRef: MutableState<Long>,
    notice: MutableState<String?>,
    entity: MutableState<String>,
    fields: MutableState<List<CrmReportField>>,
    criteria: MutableState<List<CrmReportCondition>>,
    grouped: MutableState<Boolean>,
    root: MutableState<NativeListFilterNode?>,
    heldReview: MutableState<ReportWriteReview?>,
    releaseSheet: MutableState<Boolean>,
    active: MutableState<NativeReportQuery?>,
    resultState: MutableState<CrmReportResult?>,
    confirmation: MutableState<ReportWriteReview?>,
    requestedName: String?,
    schemaLoading: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val profileResponse = withContext(Dispatchers.IO) { reportsExplorerScreenReadProfile(api) }
        // This check is repeated after every suspension point, because the screen may have hidden
        // or started a newer read while the fetch ran. Returning here still runs the finally
        // block.
        if (!isCurrentNativeReportRead(visibleRef.value, generationRef.value, stamp, evidence.accessGeneration, accessStamp)) return
        // A 401 only calls sessionExpired. It does not return, so the membership read below still
        // runs on that response.
        if (profileResponse.status == 401) sessionExpired()
        evidence.actorId.value = parent.applyReportMembershipRead(profileResponse, workspace)
        // A null actor stops the chain before the schema, lists or query are read.
        if (evidence.actorId.value == null) {
            notice.value = profileResponse.message ?: "Current workspace membership could not be confirmed. Previous report values remain read-only."
            return
        }
        val schemaResponse = withContext(Dispatchers.IO) { readReportSchema(api, schemaEntity) }
        if (!isCurrentNativeReportRead(visibleRef.value, generationRef.value, stamp, evidence.accessGeneration, accessStamp)) return
        parent.applyReportSourceAccess(schemaResponse)
        if (schemaResponse.status == 401) sessionExpired()
        val schema = parseNativeReportSchema(schemaResponse, schemaEntity) ?: run {
            notice.value = schemaResponse.message ?: "Current report fields could not be verified."
            return
        }
        // The schema is applied only if the user has not switched entity during the fetch. The
        // list and query reads continue either way.
        if (schemaEntity == entity.value) {
            fields.value = schema
            evidence.schemaEntity.value = schemaEntity
            if (criteria.value.isEmpty()) {
                // Seeding an empty criteria list requires that the schema has a first field and
                // that this field has at least one operator.
                val first = schema.first()
                criteria.value = listOf(CrmReportCondition(first.name, first.ops.first(), kind = first.kind))
            }
            // Grouped mode gets a default filter tree only when it has none, so an existing tree
            // is kept.
            if (grouped.value && root.value == null) root.value = nativeListFilterDefault(schema)
        }
        val listsResponse = withContext(Dispatchers.IO) { reportsExplorerScreenReadListsResponse(api) }
        if (!isCurrentNativeReportRead(visibleRef.value, generationRef.value, stamp, evidence.accessGeneration, accessStamp)) return
        parent.applyReportSourceAccess(listsResponse)
        if (listsResponse.status == 401) sessionExpired()
        val definitions = parent.applyDefinitionRead(listsResponse, workspace) ?: run {
            notice.value = listsResponse.message ?: "Current saved-list definitions could not be verified."
            return
        }
        // With no submitted query, the evidence is cleared and the read ends after the definitions
        // are verified.
        val query = submitted ?: run {
            evidence.evidence.value = null
            return
        }
        val response = withContext(Dispatchers.IO) {
            api.readNativeReportQuery(query, submittedCursor)
        }
        if (!isCurrentNativeReportRead(visibleRef.value, generationRef.value, stamp, evidence.accessGeneration, accessStamp)) return
        parent.applyReportSourceAccess(response)
        if (response.status == 401) sessionExpired()
        val result = parseNativeReportQueryResult(response, query, submittedCursor)
        val queryEvidence = ReportWriteEvidence(
            query.payload,
            schema,
            result,
            response.status,
            definitions
        )
        // Only a first-page read replaces the evidence here. A continuation page updates it after
        // its rows are merged below.
        if (submittedCursor == null) evidence.evidence.value = queryEvidence
        // This path always returns. The release sheet opens only when the command to release is
        // the pending one and canReleaseReportWrite accepts the new evidence; otherwise freshness
        // is withdrawn.
        if (answerConcurrentSave) {
            evidence.fresh.value = true
            val latest = releaseListCommand?.let { ReportWriteReview(it, stamp) }
            if (releaseListCommand == evidence.pending &&
                canReleaseReportWrite(
                    releaseListCommand,
                    latest,
                    queryEvidence,
                    true,
                    evidence.actorId.value,
                    false,
                    visibleRef.value,
                    generationRef.value
                )
            ) {
                heldReview.value = latest
                releaseSheet.value = true
            } else {
                evidence.fresh.value = false
                notice.value = response.message ?: "A separate actual original-query/list read and the original workspace member are required to review this hold."
            }
            return
        }
        // This runs before the null-result check, so a first-page read is reported to the parent
        // even when its result could not be parsed.
        if (submittedCursor == null) {
            parent.completeReportRead(affectedList, evidence.actorId.value, queryEvidence)
        }
        result ?: run {
            notice.value = response.message ?: "The actual report result could not be verified. Previous values remain read-only."
            return
        }
        if (submittedCursor == null) {
            active.value = query
            resultState.value = result
        } else {
            // A page from a query other than the active one is dropped, so pages from two queries
            // never mix.
            if (active.value != query) {
                notice.value = "The active report changed; this page was not applied."
                return
            }
            // Append the next page, dropping rows already shown (by id, else by content).
            resultState.value = result.copy(
                rows = (resultState.value?.rows.orEmpty() + result.rows).distinctBy {
                    // For example, shown rows with ids 1 and 2 plus a page with ids 2 and 3 give
                    // 1, 2, 3. distinctBy keeps the first occurrence, so the row already shown
                    // wins.
                    it["id"] ?: it.toString()
                }
            )
            // The evidence carries the merged rows, not just this page, so later write checks see
            // everything shown.
            evidence.evidence.value = queryEvidence.copy(result = resultState.value)
        }
        evidence.fresh.value = true
        // A continued review is confirmed only if the draft still equals it, the actor is
        // unchanged and it passes against the new evidence. The confirmation is stamped with the
        // current generation.
        continuationCommand?.let { pending ->
            if (evidence.draft.value != pending ||
                evidence.actorId.value != pending.actorId ||
                !canStartReportWrite(pending, evidence.evidence.value, true, parent.hasListHold)
            ) {
                notice.value = "The captured review no longer matches current schema, results or name availability. Discard the unsubmitted review before preparing a new request."
                return
            }
            confirmation.value = ReportWriteReview(pending, generationRef.value)
            return
        }
        // pendingList carries the requested format. An unresolved list hold blocks it before any
        // command is captured.
        pendingList?.let { format ->
            if (parent.hasListHold) {
                notice.value = "Resolve the held list request and affected read before another export or filtered list."
                return
            }
            // If requireNotNull fails, its exception is caught here and its message is shown as
            // the notice.
            val command = runCatching {
                captureReportWrite(
                    format,
                    workspace,
                    requireNotNull(evidence.actorId.value),
                    query,
                    requireNotNull(resultState.value),
                    requestedName
                )
            }.getOrElse {
                notice.value = it.message
                return
            }
            // false is passed for the hold flag because the hold was already ruled out above.
            if (!canStartReportWrite(command, evidence.evidence.value, true, false)) {
                notice.value = "The original query result or list name is no longer available. Read and review a new request."
                return
            }
            evidence.draft.value = command
            confirmation.value = ReportWriteReview(command, generationRef.value)
        }
    } finally {
        // The flags are cleared on every exit path, including stale-read returns and thrown
        // exceptions.
        schemaLoading.value = false
        busy.value = false
    }
}
