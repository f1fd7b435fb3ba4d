/*
 * Makes the same guarded workspace load as loadRead, with the same currency check over interlock,
 * presentation, mounted and transition, but passes replace = true.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeFormCreationRead
import ch.forwardslash.android.data.NativeFormCreationWorkspace

internal suspend fun NativeFormCreationScreenState.loadOriginalRead(
    workspace: NativeFormCreationWorkspace,
    transition: Long?
): NativeFormCreationRead =
    workspace.load(presentation, { isCurrent(interlock, presentation, mounted, transition) }, replace = true)
