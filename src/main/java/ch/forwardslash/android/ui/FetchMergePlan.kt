/*
 * Requests a merge plan for the winner and loser ids, reading both state values at the moment of
 * the call.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchMergePlan(
	api: ForwardslashApi,
	winnerIdState: MutableState<String>,
	loserIdState: MutableState<String>
): ApiResponse =
		api.contactMergePlan(winnerIdState.value,
							loserIdState.value)
