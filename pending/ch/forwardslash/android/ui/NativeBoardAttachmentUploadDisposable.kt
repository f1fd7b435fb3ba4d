/*
 * Clears the shared chooser launcher, picked URI, pending confirmation and release callback when
 * this composable leaves the composition.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun NativeBoardAttachmentUploadDisposable(
    chooser: MutableState<ManagedActivityResultLauncher<String, Uri?>?>,
    uri: MutableState<Uri?>,
    confirmation: MutableState<NativeBoardUploadConfirmation?>,
    release: MutableState<(() -> Unit)?>,
) {
    // The Unit key keeps recomposition from restarting the effect, so the clearing runs only on
    // disposal.
    DisposableEffect(Unit) {
        onDispose {
            chooser.value = null
            uri.value = null
            confirmation.value = null
            release.value = null
        }
    }
}
