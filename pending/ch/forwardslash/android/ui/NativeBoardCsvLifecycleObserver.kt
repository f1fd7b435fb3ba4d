/*
 * Relays every AndroidX lifecycle event of the board CSV screen to onNativeBoardCsvLifecycleEvent.
 * The observer captures the screen's state, scope, API, callbacks and the shared MutableState
 * holders, so the handler changes the same objects the screen reads. It only receives events after
 * it has been added to a Lifecycle.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import kotlinx.coroutines.CoroutineScope

/** Forwards lifecycle events of the screen, together with its captured state, to the screen's handler. */
internal class NativeBoardCsvLifecycleObserver(
    private val state: NativeBoardCsvState,
    private val scope: CoroutineScope,
    private val mounted: MutableState<Boolean>,
    private val fileTicket: MutableState<NativeBoardCsvFileTicket?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val path: String,
    private val api: ForwardslashApi,
    private val profile: MutableState<ApiResponse?>,
    private val onDone: () -> Unit,
    private val title: String,
) : LifecycleEventObserver {
    /**
     * Each event is passed through without filtering; choosing which events matter is left to the
     * handler.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // The owner handed in by the Lifecycle is forwarded as lifecycleOwner, not one stored at
        // construction.
        onNativeBoardCsvLifecycleEvent(
            state = state,
            scope = scope,
            mounted = mounted,
            fileTicket = fileTicket,
            loading = loading,
            error = error,
            path = path,
            api = api,
            profile = profile,
            onDone = onDone,
            title = title,
            lifecycleOwner = owner,
            event = event,
        )
    }
}
