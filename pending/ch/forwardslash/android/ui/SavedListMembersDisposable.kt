/*
 * Cleanup returned from a Compose disposable effect: when the effect leaves composition or
 * restarts, it unregisters the lifecycle observer and hides the saved-list members dialog.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.SavedListMemberCommand

class SavedListMembersDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val state: SavedListMembersState,
    private val confirmation: MutableState<SavedListMemberCommand?>,
    private val releaseOpen: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner skips unregistering, but the dialog is still hidden.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        hideSavedListMembersDialog(state, confirmation, releaseOpen)
    }
}
