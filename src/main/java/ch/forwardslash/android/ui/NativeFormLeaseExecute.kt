/*
 * Runs a retained Form command through the workspace with the third argument fixed to true,
 * passing the caller's current check along unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation

internal suspend fun executeNativeFormLease(
    workspace: NativeFormWorkspace,
    presentation: NativePagePresentation,
    command: NativeFormCommand,
    current: () -> Boolean,
): ApiResponse = workspace.execute(presentation, command, true, current)
