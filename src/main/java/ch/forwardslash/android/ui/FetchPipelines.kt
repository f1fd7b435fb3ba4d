/*
 * Returns the API's raw pipeline listing response, with no filtering or parsing.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal fun fetchPipelines(api: ForwardslashApi): ApiResponse {
    return api.listPipelines()
}
