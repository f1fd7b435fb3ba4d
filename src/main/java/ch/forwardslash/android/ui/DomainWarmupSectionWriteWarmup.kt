/*
 * Helper that fetches warmup data for the command's domain and does not execute the
 * command.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceWarmupCommand

internal suspend fun writeWarmup(api: ForwardslashApi, command: WorkspaceWarmupCommand) = api.getWorkspaceWarmup(command.domain)
