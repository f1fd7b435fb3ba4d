/*
 * Zero-argument callback that forwards its captured scope, loading and error flags, session-expiry
 * hook, API and result holder to loadInbound. This lets a reload be passed as a plain click
 * handler.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialSender
import kotlinx.coroutines.CoroutineScope

private class LoadInboundAction(
    private val scope: CoroutineScope,
    private val inboundLoading: MutableState<Boolean>,
    private val inboundError: MutableState<String?>,
    private val onSessionExpired: (() -> Unit)?,
    private val api: ForwardslashApi,
    private val inbound: MutableState<List<InboxPotentialSender>?>,
) : () -> Unit {
    override fun invoke() {
        loadInbound(scope, inboundLoading, inboundError, onSessionExpired, api, inbound)
    }
}
