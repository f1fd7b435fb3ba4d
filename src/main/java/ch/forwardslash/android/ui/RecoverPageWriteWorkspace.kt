/*
 * Recovers an interrupted page write by reloading the workspace or re-running the lease command,
 * both keyed to the command's page.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead
import ch.forwardslash.android.data.NativePageWriteLease

/**
 * Reloads by the command's page id and passes no force argument.
 */
internal suspend fun recoverPageWriteWorkspace(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    command: NativePageWriteLease,
    fresh: () -> Boolean,
): NativePageWorkspaceRead? =
    api.nativePageWorkspace.load(presentation, command.pageId, fresh)

/**
 * Re-executes the same lease command with the third argument fixed to true, keeping the caller's
 * freshness check.
 */
internal suspend fun recoverPageWriteResponse(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    command: NativePageWriteLease,
    fresh: () -> Boolean,
): ApiResponse =
    api.nativePageWorkspace.execute(presentation, command, true, fresh)
