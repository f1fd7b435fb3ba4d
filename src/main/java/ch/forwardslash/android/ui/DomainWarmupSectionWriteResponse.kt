/*
 * Helper that suspends while ForwardslashApi executes the given warmup command and returns
 * the result.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceWarmupCommand

internal suspend fun writeResponse(api: ForwardslashApi, command: WorkspaceWarmupCommand) = api.executeWorkspaceWarmup(command)
