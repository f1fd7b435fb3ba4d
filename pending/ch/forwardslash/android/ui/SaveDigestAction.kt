/*
 * Packages a call to saveDigest, with its coroutine scope, shared states and API, as a no-argument
 * function object, so it can be handed wherever a plain () -> Unit callback is expected.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NotificationDigest
import ch.forwardslash.android.data.NotificationSettings
import ch.forwardslash.android.data.PendingNotificationSetting

import kotlinx.coroutines.CoroutineScope

internal class SaveDigestAction(
    private val scope: CoroutineScope,
    private val digest: MutableState<NotificationDigest?>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pending: MutableState<PendingNotificationSetting?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val settings: MutableState<NotificationSettings?>
) : () -> Unit {
    /**
     * Each call forwards the captured values, reordered to saveDigest's parameter order.
     */
    override fun invoke() = saveDigest(scope, digest, busy, loading, pending, error, notice, onSessionExpired, api, settings)
}
