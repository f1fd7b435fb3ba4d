/*
 * Fetches the current user through the same API call the profile loader makes.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

private suspend fun writeProfile(api: ForwardslashApi) = api.currentUser()
