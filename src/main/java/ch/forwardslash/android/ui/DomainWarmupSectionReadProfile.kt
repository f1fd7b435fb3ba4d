/*
 * Helper that suspends while fetching the current user from ForwardslashApi.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun readProfile(api: ForwardslashApi) = api.currentUser()
