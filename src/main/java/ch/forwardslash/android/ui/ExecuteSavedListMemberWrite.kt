package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListMemberCommand

/** Executes a single saved-list membership write command. */
internal suspend fun executeSavedListMemberWrite(
    api: ForwardslashApi,
    command: SavedListMemberCommand,
): ApiResponse = api.executeSavedListMemberWrite(command)
