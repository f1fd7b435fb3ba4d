/*
 * Fetches the report schema for the entity of a write command's baseline.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedViewWriteCommand

/**
 * requireNotNull throws IllegalArgumentException when the command has no baseline, so call this
 * only for commands that carry one.
 */
internal suspend fun fetchBaselineSchema(api: ForwardslashApi, command: SavedViewWriteCommand): ApiResponse =
    api.getReportSchema(requireNotNull(command.baseline).entity)
