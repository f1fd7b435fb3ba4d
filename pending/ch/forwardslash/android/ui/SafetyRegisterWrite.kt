/*
 * Runs one safety-register write against the API and shows the outcome in Compose state holders.
 * The write may be a suppression, removal, restore, unsubscribe processing or do-not-call change.
 * A new suppression first reads the completed suppressions for the address, and stops early if the
 * address is already there or the read fails. The write runs on Dispatchers.IO. Success clears the
 * pending, confirmation and removal-target state and sets a notice, while failure sets an error.
 * The finally block always clears busy and, when a refresh was earned, reloads the register screen
 * using the same holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionEntry
import ch.forwardslash.android.data.SuppressionRegister
import ch.forwardslash.android.data.SuppressionRemovalReceipt
import ch.forwardslash.android.data.parseSuppressionRegister
import ch.forwardslash.android.data.parseSuppressionRemovalReceipt
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.safetyRegisterWriteConfirmed
import ch.forwardslash.android.data.suppressionQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The method never sets busy to true; it only resets it to false on every exit. When recovering is
 * true, the duplicate check is skipped and pending is kept even if no write was sent.
 */
internal suspend fun writeSafetyRegister(
    command: SafetyRegisterCommand,
    recovering: Boolean,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    pending: MutableState<SafetyRegisterCommand?>,
    error: MutableState<String?>,
    confirmation: MutableState<SafetyRegisterCommand?>,
    notice: MutableState<String?>,
    restoration: MutableState<SuppressionRemovalReceipt?>,
    removeTarget: MutableState<SuppressionEntry?>,
    needsRefresh: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    mode: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    reviewed: MutableState<SafetyRegisterCommand?>,
    releaseOpen: MutableState<Boolean>,
    stateFilter: MutableState<String>,
    reasonFilter: MutableState<String>,
    query: MutableState<String>,
    register: MutableState<SuppressionRegister?>,
    loadedFilter: MutableState<String?>,
    dnc: MutableState<List<DncEntry>?>
) {
    // Set only on the duplicate path and after a confirmed write. It is read in finally, so the
    // reload still happens after an early return.
    var shouldRefresh = false
    // Flips just before the network write, so finally can tell a command dropped during the
    // precondition check from one that reached the server.
    var writeStarted = false
    try {
        // Before a fresh suppression, skip the write when the address is already
        // in the completed suppressions.
        if (command.action == "suppress" && !recovering) {
            val precondition =
                withContext(Dispatchers.IO) {
                    api.getSuppressionRegister(suppressionQuery("completed", "all", command.address))
                }
            if (precondition.status == 401) {
                onSessionExpired()
            }
            // A failed or unparseable read gives null, and null is handled the same way as a
            // limited result.
            val existing = if (precondition.isSuccess) parseSuppressionRegister(precondition.body) else null
            // Both cases stop here with an error. A limited result always clears pending. A failed
            // read clears it only when retainTargetCommand returns false.
            if (existing == null || existing.limited) {
                if (
                    existing?.limited == true ||
                        !retainTargetCommand(precondition.status, precondition.errorCode, restoration = false)
                ) {
                    pending.value = null
                }
                error.value =
                    precondition.message
                        ?: "Refresh the existing completed suppression before adding this address."
                return
            }
            // A match ends with a notice instead of an error, and the reload in finally still
            // runs.
            if (existing.items.any { it.email == command.address }) {
                pending.value = null
                confirmation.value = null
                notice.value = "This address is already suppressed. Its existing reason has been preserved."
                shouldRefresh = true
                return
            }
        }

        writeStarted = true
        val response =
            withContext(Dispatchers.IO) {
                api.executeSafetyRegisterCommand(command)
            }
        // A 401 calls the session callback but does not return, so the response still goes through
        // the failure branch and sets error.
        if (response.status == 401) {
            onSessionExpired()
        }
        // HTTP success alone is not enough. If safetyRegisterWriteConfirmed rejects the body for
        // this command, the result is handled as a failure.
        if (response.isSuccess && safetyRegisterWriteConfirmed(response.body, command)) {
            // A confirmed removal stores a receipt parsed from the body. A confirmed restore
            // clears it, and other actions leave it unchanged.
            if (command.action == "remove_suppression") {
                restoration.value = parseSuppressionRemovalReceipt(response.body, command.address)
            }
            if (command.action == "restore") {
                restoration.value = null
            }
            pending.value = null
            confirmation.value = null
            removeTarget.value = null
            shouldRefresh = true
            // Any action not listed, including remove_suppression, gets the generic removal
            // message.
            notice.value =
                when (command.action) {
                    "suppress" -> "Address suppressed."
                    "process" -> "Unsubscribe request processed. The address is suppressed."
                    "add_dnc" -> "Do-not-call number saved."
                    "restore" -> "Suppression restored."
                    "remove_dnc" ->
                        "Number removed from do-not-call. Other calling and consent rules still apply."
                    else -> "Suppression removed."
                }
        } else {
            // Drop the pending command unless it may be retried.
            if (
                !retainTargetCommand(
                    status = response.status,
                    errorCode = response.errorCode,
                    restoration = false,
                    recovering = recovering
                )
            ) {
                pending.value = null
            }
            // A 409 sets needsRefresh and clears removeTarget and confirmation. Pending still
            // follows the retain rule above, and error is set below.
            if (response.status == 409) {
                needsRefresh.value = true
                removeTarget.value = null
                confirmation.value = null
            }
            error.value =
                response.message
                    ?: "The register change is unconfirmed. Only captured keyed removal/add-DNC commands can be replayed."
        }
    } finally {
        // A command whose write was never sent is dropped.
        if (!writeStarted && !recovering) {
            // For example, a non-recovering suppress that found a duplicate returns before
            // writeStarted is set, so pending is cleared here again.
            pending.value = null
        }
        // This also runs when an API call throws, and it always happens before any reload starts.
        busy.value = false
        // The reload gets loadedFilter as its loadedMode argument.
        if (shouldRefresh) {
            loadRegisterScreen(
                mode = mode,
                scope = scope,
                loading = loading,
                busy = busy,
                pending = pending,
                error = error,
                fresh = fresh,
                reviewed = reviewed,
                releaseOpen = releaseOpen,
                stateFilter = stateFilter,
                reasonFilter = reasonFilter,
                query = query,
                onSessionExpired = onSessionExpired,
                api = api,
                register = register,
                loadedMode = loadedFilter,
                needsRefresh = needsRefresh,
                dnc = dnc
            )
        }
    }
}
