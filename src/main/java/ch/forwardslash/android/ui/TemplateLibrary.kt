/*
 * Loads the template library restricted to the template kind, using the same call as for snippets.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun templateLibrary(api: ForwardslashApi): ApiResponse =
    api.getNativeTemplateLibrary("template")
