/*
 * Implements DisposableEffectResult for the attachments screen and keeps the lifecycle owner,
 * observer, state, presenter and five state holders it was created with. dispose() undoes them in
 * a fixed order: first the observer, then mounted, then the presenter. The confirmation, release,
 * save ticket and save URI holders are set to null last.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave

// Unregisters the lifecycle observer, detaches the presenter and clears the screen's transient state.
internal class ScreenDisposeEffect(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeBoardAttachmentsState,
    private val presenter: String,
    private val mounted: MutableState<Boolean>,
    private val confirmation: MutableState<NativeBoardAttachmentReview?>,
    private val release: MutableState<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val saveUri: MutableState<Uri?>,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.lifecycle.removeObserver(observer)
        // Mounted becomes false before detach runs, so anything reading it during detach already
        // sees false.
        mounted.value = false
        state.detach(presenter)
        confirmation.value = null
        release.value = null
        saveTicket.value = null
        saveUri.value = null
    }
}
