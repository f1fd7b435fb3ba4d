/*
 * Sends the whole write command to the API for execution and returns the API's response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ReportWriteCommand

internal suspend fun executeWriteResponse(api: ForwardslashApi, command: ReportWriteCommand): ApiResponse =
    api.executeReportWrite(command)
