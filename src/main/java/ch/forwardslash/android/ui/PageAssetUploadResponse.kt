/*
 * Sends a captured page asset upload through the API, passing along the page, presentation, hold
 * attempt and validity check.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageAssetFile
import ch.forwardslash.android.data.PageAssetHold

/**
 * Only attemptId is read from held, and valid is passed on without being called here.
 */
internal suspend fun uploadPageAssetResponse(
    api: ForwardslashApi,
    pageId: String,
    captured: PageAssetFile,
    presentation: NativePagePresentation,
    held: PageAssetHold,
    valid: () -> Boolean,
): ApiResponse = api.uploadPageAsset(pageId, captured, presentation, held.attemptId, valid)
