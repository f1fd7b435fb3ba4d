/*
 * Loads the template library from the API, restricted to the snippet kind.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun snippetLibrary(api: ForwardslashApi): ApiResponse =
    api.getNativeTemplateLibrary("snippet")
