/*
 * Loads one page's workspace for an actor, passing actorCurrent through so the loader can check
 * whether the actor is still current.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead

/**
 * requireSettled is always false here; callers cannot choose another value.
 */
internal suspend fun loadPageWorkspace(
    api: ForwardslashApi,
    actorKey: NativePagePresentation,
    pageId: String,
    actorCurrent: () -> Boolean,
): NativePageWorkspaceRead = api.nativePageWorkspace.load(
    actorKey = actorKey,
    pageId = pageId,
    actorCurrent = actorCurrent,
    requireSettled = false,
)
