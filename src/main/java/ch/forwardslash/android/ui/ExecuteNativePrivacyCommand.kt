/*
 * Sends a native privacy command through the API and returns its response unchanged, with no
 * checks of its own.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePrivacyCommand

internal suspend fun executeNativePrivacyCommand(api: ForwardslashApi, command: NativePrivacyCommand): ApiResponse = api.executeNativePrivacy(command)
