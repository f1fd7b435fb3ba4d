package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

/**
 * Fetches the target list through the API and returns the raw response without parsing it.
 */
internal suspend fun TargetsScreenWriteList(api: ForwardslashApi): ApiResponse =
    api.listTargets()
