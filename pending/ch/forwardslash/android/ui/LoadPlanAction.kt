/*
 * Bundles the coroutine scope, the API client and the Compose state holders that loadPlan needs
 * into one zero-argument function object. A caller can then hold or pass a single () -> Unit and
 * start a plan load later without repeating the twelve arguments.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Keeps the state holders themselves rather than their values, so each invocation hands loadPlan
 * whatever they contain at call time.
 */
private class LoadPlanAction(
    private val scope: CoroutineScope,
    private val onSessionExpired: () -> Unit,
    private val choices: SnapshotStateMap<String, String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: ForwardslashApi,
    private val winnerId: MutableState<String>,
    private val loserId: MutableState<String>,
    private val mounted: MutableState<Boolean>,
    private val currentChangesAllowed: State<() -> Boolean>,
    private val plan: MutableState<JSONObject?>,
    private val stage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        loadPlan(
            scope,
            onSessionExpired,
            choices,
            loading,
            error,
            api,
            winnerId,
            loserId,
            mounted,
            currentChangesAllowed,
            plan,
            stage,
        )
    }
}
