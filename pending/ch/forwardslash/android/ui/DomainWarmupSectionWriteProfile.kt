/*
 * Private helper that suspends while fetching the current user, just as readProfile does.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

private suspend fun writeProfile(api: ForwardslashApi) = api.currentUser()
