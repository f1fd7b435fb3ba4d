/*
 * Delegates to api.nativePageWorkspace.load with the same arguments as
 * pageDocumentsPanelReadActual, so both return a NativePageWorkspaceRead for a page id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead

/**
 * The current callback is forwarded unchanged to load.
 */
suspend fun pageDocumentsPanelSendActual(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    pageId: String?,
    current: () -> Boolean
): NativePageWorkspaceRead? = api.nativePageWorkspace.load(presentation, pageId, current)
