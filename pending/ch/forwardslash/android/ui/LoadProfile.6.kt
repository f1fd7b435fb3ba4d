/*
 * Fetches the current user from the API, suspending until the call returns.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

private suspend fun loadProfile(api: ForwardslashApi) = api.currentUser()
