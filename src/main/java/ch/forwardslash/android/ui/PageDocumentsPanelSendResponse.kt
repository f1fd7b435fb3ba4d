/*
 * Executes a write lease against the page workspace through api.nativePageWorkspace.execute and
 * returns the resulting ApiResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteLease

/**
 * The third argument to execute is always false here, and current is forwarded unchanged.
 */
suspend fun pageDocumentsPanelSendResponse(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    command: NativePageWriteLease,
    current: () -> Boolean
): ApiResponse = api.nativePageWorkspace.execute(presentation, command, false, current)
