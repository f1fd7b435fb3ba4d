/*
 * Reads the current user profile by delegating straight to the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

fun nativeMeetingProfile(api: ForwardslashApi): ApiResponse = api.currentUser()
