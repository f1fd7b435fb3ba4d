package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListMemberCommand

/** Fetches the members of the saved list the command targets. */
internal suspend fun fetchSavedListMembers(
    api: ForwardslashApi,
    command: SavedListMemberCommand,
): ApiResponse = api.getSavedListMembers(command.list.id)
