/*
 * Renders the single action button of a duplicate-contact review dialog, and the shared stage
 * state picks which button it is. On "winner" it calls lookup to preview a match. On "plan" it
 * moves to "confirm" once nothing is blocked and all choices are ready. On "confirm" it submits
 * the merge. The submit path builds a JSON body from the winner and loser ids, the plan's expected
 * revisions and the user's field choices, then sends it through mutate on the given scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class ContactDuplicateReviewStageAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: ForwardslashApi,
    private val winnerId: MutableState<String>,
    private val loserId: MutableState<String>,
    private val currentChangesAllowed: State<() -> Boolean>,
    private val onSessionExpired: () -> Unit,
    private val plan: MutableState<JSONObject?>,
    private val choices: SnapshotStateMap<String, String>,
    private val stage: MutableState<String>,
    private val blocked: JSONArray,
    private val allChoicesReady: Boolean,
    private val onMerged: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val mounted: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // Only the confirm button calls this. It checks canChange again because mounted or
        // currentChangesAllowed may have changed since the button was composed.
        fun submit() {
            if (!canChange(mounted, currentChangesAllowed)) return
            // expectedRevisions is an empty object when there is no plan or the plan has no
            // expected_revisions entry.
            val body = JSONObject()
                .put("winnerId", winnerId.value)
                .put("loserId", loserId.value)
                .put("expectedRevisions", plan.value?.optJSONObject("expected_revisions") ?: JSONObject())
            // Choices are split by prefix. For example, {"email": "a", "custom:tier": "b"} gives
            // ordinary {"email": "a"} and custom {"tier": "b"}.
            val ordinary = JSONObject()
            val custom = JSONObject()
            // Keys prefixed with "custom:" are choices for custom fields
            choices.forEach { (field, value) ->
                if (field.startsWith("custom:")) custom.put(field.removePrefix("custom:"), value)
                else ordinary.put(field, value)
            }
            // An empty group is left out of the body instead of being sent as an empty object.
            if (ordinary.length() > 0) body.put("choices", ordinary)
            if (custom.length() > 0) body.put("customFieldChoices", custom)
            scope.launch {
                // mutate drives the loading and error states. On success, canChange is checked
                // again so that a dialog left during the request is not changed. Otherwise the
                // plan is cleared, the stage goes back to "matches", and onMerged gets the winner
                // id before onDismiss runs.
                mutate(
                    setLoading = { loading.value = it },
                    setError = { error.value = it },
                    request = { api.mergeDuplicateContact(body) },
                    onSessionExpired = onSessionExpired,
                    onSuccess = {
                        if (!canChange(mounted, currentChangesAllowed)) return@mutate
                        val merged = winnerId.value
                        plan.value = null; stage.value = "matches"; onMerged(merged); onDismiss()
                    },
                )
            }
        }
        // The buttons are drawn unless p2's low two bits equal 2 and the composer is skipping. In
        // that case the whole group is skipped.
        if ((p2 and 3) != 2 || !p1.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-713202045, p2, -1, "ch.forwardslash.android.ui.ContactDuplicateReviewDialog.<anonymous> (ContactDuplicateReviewDialog.kt:170)")
            }
            // Any other stage, such as "matches", shows no button here.
            when (stage.value) {
                "winner" -> Button({ lookup(scope, onSessionExpired, choices, loading, error, api, winnerId, loserId, mounted, currentChangesAllowed, plan, stage) }, enabled = !loading.value && winnerId.value.isNotBlank() && loserId.value.isNotBlank()) { Text("Preview match") }
                "plan" -> Button({ stage.value = "confirm" }, enabled = !loading.value && blocked.length() == 0 && allChoicesReady) { Text("Review field choices") }
                "confirm" -> Button({ submit() }, enabled = canChange(mounted, currentChangesAllowed) && !loading.value) { Text("Merge and archive") }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p1.skipToGroupEnd()
        }
    }
}
