/*
 * Tears down the board CSV screen when its effect leaves composition. It detaches the lifecycle
 * observer, marks the screen unmounted, hidden and not fresh, and clears the pending commands, the
 * export result and the file ticket and URI.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeBoardCsvCommand

/**
 * The MutableState objects themselves are held, not their values, so writes in dispose reach the
 * same state that other code reads.
 */
private class NativeBoardCsvDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeBoardCsvState,
    private val mountedDelegate: MutableState<Boolean>,
    private val confirmationDelegate: MutableState<NativeBoardCsvCommand?>,
    private val releaseDelegate: MutableState<NativeBoardCsvCommand?>,
    private val exportedDelegate: MutableState<ExportedBoardCsv?>,
    private val fileTicketDelegate: MutableState<NativeBoardCsvCommand?>,
    private val fileUriDelegate: MutableState<android.net.Uri?>,
) : DisposableEffectResult {
    // Bumping the generation invalidates any request still in flight.
    override fun dispose() {
        // Removing the observer first means no lifecycle event reaches this screen after disposal.
        // Setting mounted to false makes later checks that read it see the screen as gone.
        owner.lifecycle.removeObserver(observer); mountedDelegate.value = false
        state.generation += 1; state.visible = false; state.fresh = false
        // Pending commands and the exported result are dropped instead of being kept for a later
        // composition.
        confirmationDelegate.value = null; releaseDelegate.value = null; exportedDelegate.value = null
        fileTicketDelegate.value = null; fileUriDelegate.value = null
    }
}
