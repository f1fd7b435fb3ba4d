/*
 * Renders a button that gives up a locally held cap change only when
 * canReleaseSettingsMutationHold allows it. The same check drives the enabled flag and is repeated
 * inside the click handler, because the states it reads may change between composition and the
 * click. Busy and loading are folded into one flag, so either one blocks a release. A release
 * first clears all hold-related state and then calls load with the same holders used elsewhere on
 * the screen.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyCapChange
import ch.forwardslash.android.data.SafetySettings
import ch.forwardslash.android.data.canReleaseSettingsMutationHold

import kotlinx.coroutines.CoroutineScope

private class ReleaseHoldButtonContent(
    private val pending: MutableState<SafetyCapChange?>,
    private val reviewed: MutableState<SafetyCapChange?>,
    private val fresh: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val releaseOpen: MutableState<Boolean>,
    private val confirmation: MutableState<SafetyCapChange?>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val settings: MutableState<SafetySettings?>,
) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = remember(pending, reviewed, fresh, busy, loading, releaseOpen, confirmation, notice, error, scope, api, onSessionExpired, settings) {
                {
                    // Drops the locally held mutation and reloads the settings from the server.
                    if (canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value)) {
                        // Pending, reviewed and confirmation are cleared, releaseOpen is set false
                        // and fresh is reset before load is called, so the reload starts with no
                        // change of any kind still held.
                        pending.value = null
                        reviewed.value = null
                        releaseOpen.value = false
                        fresh.value = false
                        confirmation.value = null
                        // The notice tells the user that releasing the hold confirms nothing about
                        // the original change; it only forgets the local copy.
                        notice.value = "Local hold released; the original safety outcome remains unconfirmed."
                        // load receives the same holders the guard reads, so whatever it writes
                        // into loading, busy or the other states directly affects whether this
                        // button is enabled afterwards.
                        load(scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, onSessionExpired, api, settings)
                    }
                }
            },
            enabled = canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value),
        ) { Text("Release local hold") }
    }
}
