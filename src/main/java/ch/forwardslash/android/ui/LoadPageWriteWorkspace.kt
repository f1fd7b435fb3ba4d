/*
 * Loads the page write workspace for a presentation, passing the summary's page id (null when
 * there is no summary) with the freshness check and force flag unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead
import ch.forwardslash.android.data.NativePageWriteSummary

internal suspend fun loadPageWriteWorkspace(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    summary: NativePageWriteSummary?,
    fresh: () -> Boolean,
    force: Boolean,
): NativePageWorkspaceRead? =
    api.nativePageWorkspace.load(
        presentation,
        summary?.pageId,
        fresh,
        force,
    )
