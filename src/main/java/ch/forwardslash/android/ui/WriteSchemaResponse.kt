/*
 * Fetches the schema of the entity named in a write command's query, using the same call
 * readReportSchema uses.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ReportWriteCommand

internal suspend fun writeSchemaResponse(api: ForwardslashApi, command: ReportWriteCommand): ApiResponse =
    api.getReportSchema(command.query.entity)
