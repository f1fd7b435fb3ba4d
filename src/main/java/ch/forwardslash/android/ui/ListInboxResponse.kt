package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

// Blank type, status and campaign filters are sent as null.
internal suspend fun listInboxResponse(
    api: ForwardslashApi,
    requestedView: String,
    requestedType: String,
    requestedStatus: String,
    requestedQuery: String,
    requestedSort: String,
    cursor: String?,
    requestedCampaign: String,
    dateRange: Pair<String?, String?>,
): ApiResponse = api.listInbox(
    requestedView,
    requestedType.takeIf { it.isNotBlank() },
    requestedStatus.takeIf { it.isNotBlank() },
    requestedQuery,
    requestedSort, cursor,
    requestedCampaign.takeIf { it.isNotBlank() },
    dateRange.first, dateRange.second,
)
