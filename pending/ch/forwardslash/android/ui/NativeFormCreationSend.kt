/*
 * Passes the command, presentation and recovering flag to the workspace's execute and returns its
 * ApiResponse unchanged, along with a lambda that builds a NativeFormCreationDialogCurrent.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeFormCreationCommand
import ch.forwardslash.android.data.NativeFormCreationWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

internal suspend fun nativeFormCreationSend(
  workspace: NativeFormCreationWorkspace,
  presentation: NativePagePresentation,
  command: NativeFormCreationCommand,
  recovering: Boolean,
  surfaceGeneration: Long?,
  interlock: NativePageWriteInterlock,
  dialogOpen: MutableState<Boolean>,
): ApiResponse = workspace.execute(presentation, command, recovering) {
  // The lambda captures the interlock, presentation, dialog-open state and surface generation, and
  // a null generation is passed through as is.
  NativeFormCreationDialogCurrent(interlock, presentation, dialogOpen, surfaceGeneration)
}
