/*
 * Performs one report write, either saving a filtered list or exporting records, after re-reading
 * the state that write depends on. It first confirms the workspace member. When no command is
 * held, it then reads the schema, list definitions and original query, bundles them as evidence
 * and asks canStartReportWrite whether the write may start. Every request runs on the IO
 * dispatcher, and after each one the result is dropped if isCurrentNativeReportRead says the
 * screen was hidden or its generation or access stamp has moved on. Outcomes go into the caller's
 * Compose states and the shared NativeReportsState, and the finally block always clears loading.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteEvidence
import ch.forwardslash.android.data.canStartReportWrite
import ch.forwardslash.android.data.isCurrentNativeReportRead
import ch.forwardslash.android.data.parseNativeReportQueryResult
import ch.forwardslash.android.data.parseNativeReportSchema
import ch.forwardslash.android.data.parseReportWriteReceipt
import ch.forwardslash.android.data.retainTargetCommand
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When held is non-null, the schema, list and query reads and the evidence check are skipped, and
 * the command is sent straight away.
 */
internal suspend fun writeReport(
    stamp: Long,
    state: NativeReportsState,
    accessStamp: Long,
    onSessionExpired: () -> Unit,
    parent: SavedViewDefinitionState, workspaceId: String,
    command: ReportWriteCommand, held: ReportWriteCommand?,
    api: ForwardslashApi, visible: MutableState<Boolean>,
    generation: MutableState<Long>, error: MutableState<String?>,
    exportResult: MutableState<CrmReportResult?>, savedListId: MutableState<String?>,
    listName: MutableState<String>, loading: MutableState<Boolean>,
    schemaReload: MutableState<Int>,
) {
    // Set once the write request itself has been started and may have reached the server
    var attempted = false
    // Becomes true only once a receipt parses; the finally block then bumps schemaReload so a
    // fresh read follows.
    var receiptAccepted = false
    try {
        val profileResponse = withContext(Dispatchers.IO) { reportsExplorerScreenReadProfile(api) }
        // A stale read returns without setting any error, but the finally block still runs:
        // loading is cleared, and because attempted is false an unheld pending command is dropped.
        if (!isCurrentNativeReportRead(
                visible.value,
                generation.value,
                stamp,
                state.accessGeneration,
                accessStamp
            )
        ) return
        // A 401 calls onSessionExpired, yet execution continues, so the membership read below
        // still receives the same response.
        if (profileResponse.status == 401) onSessionExpired()
        state.actorId.value = parent.applyReportMembershipRead(profileResponse, workspaceId)
        // The confirmed actor must equal the command's actor, and the command must still be the
        // pending one; a replaced draft also stops the attempt here.
        if (state.actorId.value != command.actorId || state.pending != command) {
            error.value = profileResponse.message ?: "The original workspace member could not be confirmed. This attempt was not sent."
            return
        }
        if (held == null) {
            val schemaResponse = withContext(Dispatchers.IO) { readReportSchema(api, command.query.entity) }
            if (!isCurrentNativeReportRead(
                    visible.value,
                    generation.value,
                    stamp,
                    state.accessGeneration,
                    accessStamp
                )
            ) return
            parent.applyReportSourceAccess(schemaResponse)
            if (schemaResponse.status == 401) onSessionExpired()
            // The schema is parsed for the query's entity; a null result means it could not be
            // verified and nothing is sent.
            val schema = parseNativeReportSchema(schemaResponse, command.query.entity)
            if (schema == null) {
                error.value = schemaResponse.message
                    ?: "The current report schema could not be verified. This attempt was not sent."
                return
            }
            val listsResponse = withContext(Dispatchers.IO) {
                reportsExplorerScreenReadListsResponse(api)
            }
            if (!isCurrentNativeReportRead(
                    visible.value,
                    generation.value,
                    stamp,
                    state.accessGeneration,
                    accessStamp
                )
            ) return
            parent.applyReportSourceAccess(listsResponse)
            if (listsResponse.status == 401) onSessionExpired()
            val definition = parent.applyDefinitionRead(listsResponse, workspaceId)
            if (definition == null) {
                error.value = listsResponse.message
                    ?: "Current list definitions could not be verified. This attempt was not sent."
                return
            }
            val queryResponse = withContext(Dispatchers.IO) { api.readNativeReportQuery(command.query) }
            if (!isCurrentNativeReportRead(
                    visible.value,
                    generation.value,
                    stamp,
                    state.accessGeneration,
                    accessStamp
                )
            ) return
            parent.applyReportSourceAccess(queryResponse)
            if (queryResponse.status == 401) onSessionExpired()
            // The schema cache key is the query payload itself, tying this evidence to the exact
            // query that was read.
            val evidence = ReportWriteEvidence(
                query = command.query.payload,
                fields = schema,
                result = parseNativeReportQueryResult(queryResponse, command.query),
                status = queryResponse.status,
                lists = definition
            )
            // Evidence is stored on state before the check, so it stays there even when the check
            // rejects the write.
            state.evidence.value = evidence
            if (!canStartReportWrite(
                    command,
                    evidence,
                    true,
                    false
                )
            ) {
                error.value = queryResponse.message
                    ?: "The schema, original query result or list name changed. This attempt was not sent. Read and review a new request."
                return
            }
        }

        // Set immediately before the write, so any later exception reports an unknown result and
        // the finally block keeps the pending command.
        attempted = true
        val response = withContext(Dispatchers.IO) {
            api.executeReportWrite(command)
        }
        if (!isCurrentNativeReportRead(
                visible.value,
                generation.value,
                stamp,
                state.accessGeneration,
                accessStamp
            )
        ) return
        parent.applyReportSourceAccess(response)
        if (response.status == 401) onSessionExpired()
        val receipt = parseReportWriteReceipt(response, command)
        // A parsed receipt ends the attempt: the pending command and the draft are both cleared.
        if (receipt != null) {
            state.pending = null
            state.draft.value = null
            receiptAccepted = true
            receipt.export?.let {
                exportResult.value = it
                state.exportQuery.value = command.query
            }
            receipt.listId?.let {
                savedListId.value = it
                state.savedListName.value = command.name
                // The list-name input is emptied only when the receipt carries a list id.
                listName.value = ""
            }
            state.notice.value =
                if (receipt.export != null) {
                    "The captured record export was acknowledged; the server captured its contents when processing it."
                } else {
                    "The captured filtered list was acknowledged. A fresh original-query/list read is required before another change."
                }
        } else {
            // With no receipt, retainTargetCommand decides from status and error code whether the
            // command stays pending; recovering is true only for a resent held command.
            val retain = retainTargetCommand(
                response.status,
                response.errorCode,
                validReceipt = false,
                recovering = held != null
            )
            if (!retain) {
                state.pending = null
                state.draft.value = null
            }
            // When the server gives no message, the fallback text depends on whether the command
            // was retained above.
            error.value = response.message ?: if (state.pending != null) {
                "The result is unknown. The original query, name, body and key remain held."
            } else {
                "The request was rejected. Read the original query before another request."
            }
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation propagates instead of being
        // shown as an error.
        throw exception
    } catch (_: Exception) {
        // The message depends only on whether the write request had started.
        error.value = if (attempted) {
            "The result is unknown. The exact original request remains held."
        } else {
            "Current state could not be verified. This attempt was not sent."
        }
    } finally {
        // This clears a command that never reached the write and was not held. For example, a null
        // schema returns early, so the draft is dropped and a new read is needed.
        if (!attempted && held == null && state.pending == command) {
            state.pending = null
            state.draft.value = null
        }
        loading.value = false
        // This runs after loading is cleared and only on an accepted receipt, which prompts the
        // schema to be read again.
        if (receiptAccepted) schemaReload.value++
    }
}
