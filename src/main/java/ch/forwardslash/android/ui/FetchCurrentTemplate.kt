/*
 * Fetches the single template behind a library item by its id and returns the unparsed API
 * response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateItem

internal suspend fun fetchCurrentTemplate(item: NativeTemplateItem, api: ForwardslashApi): ApiResponse = api.getNativeTemplate(item.id)
