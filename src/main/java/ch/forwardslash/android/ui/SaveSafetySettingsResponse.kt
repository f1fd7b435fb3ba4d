/*
 * Converts a safety cap change into a payload with safetyCapPayload and returns the API's save
 * response for it unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyCapChange
import ch.forwardslash.android.data.safetyCapPayload

fun saveSafetySettingsResponse(
    api: ForwardslashApi,
    change: SafetyCapChange
): ApiResponse = api.saveSafetyCap(safetyCapPayload(change))
