/*
 * Acts as the cleanup result of a Compose DisposableEffect for the documents panel. When the
 * effect leaves composition, dispose resets every shared state holder it was given. Setting
 * mounted to false lets code that checks it later tell that the panel has gone away.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.PageDocumentCandidate
import ch.forwardslash.android.data.NativePageWriteLease

class PageDocumentsPanelDisposable(
    private val mounted: MutableState<Boolean>,
    private val chooser: MutableState<ActivityResultLauncher<String>?>,
    private val returnedUri: MutableState<Uri?>,
    private val chooserSession: MutableState<String?>,
    private val exported: MutableState<PageDocumentCandidate?>,
    private val confirmation: MutableState<NativePageWriteLease?>,
    private val operation: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // This is cleared before the other holders, so anything reading mounted sees false once
        // teardown starts.
        mounted.value = false
        // Nulling the launcher, the returned uri and the chooser session drops any pending chooser
        // result held in these holders.
        chooser.value = null
        returnedUri.value = null
        chooserSession.value = null
        exported.value = null
        confirmation.value = null
        operation.value = null
    }
}
