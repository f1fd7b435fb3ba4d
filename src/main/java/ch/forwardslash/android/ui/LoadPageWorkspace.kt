/*
 * Loads the workspace read for one page (or the page list when pageId is null) by delegating to the API's nativePageWorkspace loader,
 * passing the presentation, page id and currency check through unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead

internal suspend fun loadPageWorkspace(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    pageId: String?,
    current: () -> Boolean,
): NativePageWorkspaceRead? = api.nativePageWorkspace.load(presentation, pageId, current)
