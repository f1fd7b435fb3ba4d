package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

/** Fetches the saved report lists. */
internal suspend fun fetchSavedListCollection(api: ForwardslashApi): ApiResponse =
    api.listReportSavedLists()
