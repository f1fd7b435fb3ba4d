package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

    /** Fetches the current user's profile. */
    private suspend fun loadProfile(api: ForwardslashApi): ApiResponse =
        api.currentUser()
