/*
 * Requests a template preview from the API, sending only the item's id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateItem

internal suspend fun previewTemplate(
    api: ForwardslashApi,
    item: NativeTemplateItem,
): ApiResponse = api.previewNativeTemplate(item.id)
