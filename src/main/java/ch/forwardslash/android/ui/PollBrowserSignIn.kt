/*
 * Suspending pass-through that polls the API's browser sign-in for the given id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun pollBrowserSignIn(api: ForwardslashApi, id: String) =
    api.pollBrowserSignIn(id)
