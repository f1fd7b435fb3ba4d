/*
 * Delegates to the API's currentUser call, and the return type is inferred from it.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchCurrentUser(api: ForwardslashApi) = api.currentUser()
