/*
 * Suspends while fetching the current user from the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchProfile(api: ForwardslashApi) = api.currentUser()
