/*
 * Reads the query carried inside a write command, calling the API with no cursor argument, unlike
 * readReportResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ReportWriteCommand

internal suspend fun readWriteQueryResponse(api: ForwardslashApi, command: ReportWriteCommand): ApiResponse =
    api.readNativeReportQuery(command.query)
