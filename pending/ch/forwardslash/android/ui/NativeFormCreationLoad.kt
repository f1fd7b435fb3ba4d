/*
 * Loads the form-creation read through the workspace, giving it a check that this screen's
 * interlock, presentation, mounted flag and transition are still current.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeFormCreationRead
import ch.forwardslash.android.data.NativeFormCreationWorkspace

internal suspend fun NativeFormCreationScreenState.loadRead(
    workspace: NativeFormCreationWorkspace,
    transition: Long?
): NativeFormCreationRead =
    workspace.load(presentation, { isCurrent(interlock, presentation, mounted, transition) })
