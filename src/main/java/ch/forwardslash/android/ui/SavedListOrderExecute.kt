/*
 * Sends one saved-list-order command to the API for execution and returns the raw ApiResponse
 * without checking it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListOrderCommand

suspend fun savedListOrderExecute(
    api: ForwardslashApi,
    command: SavedListOrderCommand,
): ApiResponse = api.executeSavedListOrder(command)
