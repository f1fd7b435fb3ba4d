/*
 * Renders the Confirm button for one SafetyCapChange. On click it hands that change to save,
 * together with every shared screen state holder, the coroutine scope, the API client and the
 * session-expiry callback. The click lambda is remembered keyed on each of those values, so it is
 * rebuilt whenever any of them is replaced and never calls save with an old change or old holders.
 * Whether the button can be pressed comes entirely from the enabled argument, and nothing is
 * checked here.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyCapChange
import ch.forwardslash.android.data.SafetySettings

import kotlinx.coroutines.CoroutineScope

private class SaveSettingsButtonContent(
    private val settings: MutableState<SafetySettings?>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val fresh: MutableState<Boolean>,
    private val pending: MutableState<SafetyCapChange?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val reviewed: MutableState<SafetyCapChange?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val confirmation: MutableState<SafetyCapChange?>,
    private val drafts: SnapshotStateMap<String, String>,
    private val releaseOpen: MutableState<Boolean>,
    private val change: SafetyCapChange,
    private val enabled: Boolean,
) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = remember(
                settings,
                busy,
                loading,
                fresh,
                pending,
                error,
                notice,
                reviewed,
                scope,
                api,
                onSessionExpired,
                confirmation,
                drafts,
                releaseOpen,
                change,
            ) {
                {
                    // The MutableState holders themselves are passed, not their current values, so
                    // save works with the live screen state rather than a snapshot taken at click
                    // time.
                    save(scope, settings, busy, loading, fresh, pending, error, notice, reviewed, onSessionExpired, drafts, api, confirmation, releaseOpen, change)
                }
            },
            enabled = enabled,
        ) { Text("Confirm") }
    }
}
