/*
 * Loads the workspace read for one page by delegating straight to api.nativePageWorkspace.load
 * with the given presentation and page id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead

/**
 * The current callback is passed through untouched, and load decides how to use it.
 */
suspend fun pageDocumentsPanelReadActual(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    pageId: String?,
    current: () -> Boolean
): NativePageWorkspaceRead? = api.nativePageWorkspace.load(presentation, pageId, current)
