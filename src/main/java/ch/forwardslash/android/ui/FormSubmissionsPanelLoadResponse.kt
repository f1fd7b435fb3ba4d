/*
 * Runs the request for one form's submissions on the IO dispatcher and returns the raw ApiResponse
 * to the suspended caller unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFormSubmissionsResponse(api: ForwardslashApi, formId: String): ApiResponse =
    withContext(Dispatchers.IO) { api.getFormSubmissions(formId) }
