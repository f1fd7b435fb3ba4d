/*
 * Renders the "Release" button for one legal hold. On click it builds a release body from the
 * current reason text through legalHoldReleasePayload. If that throws, the exception message
 * becomes the screen error and nothing is sent. Otherwise a release_hold command aimed at the
 * hold's id goes to writeRetentionSettings together with the shared state. Apart from the reason
 * and the error, the state holders are only forwarded by reference, not read here.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.RetentionCommand
import ch.forwardslash.android.data.RetentionHold
import ch.forwardslash.android.data.RetentionRuleDraft
import ch.forwardslash.android.data.RetentionRun
import ch.forwardslash.android.data.RetentionSettings
import ch.forwardslash.android.data.legalHoldReleasePayload
import kotlinx.coroutines.CoroutineScope

internal class RetentionHoldReleaseButton(
    private val releaseReason: MutableState<String>,
    private val error: MutableState<String?>,
    private val settings: MutableState<RetentionSettings?>,
    private val fresh: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pending: MutableState<RetentionCommand?>,
    private val notice: MutableState<String?>,
    private val reviewed: MutableState<RetentionCommand?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val confirmation: MutableState<RetentionCommand?>,
    private val releaseHold: MutableState<RetentionHold?>,
    private val releaseOpen: MutableState<Boolean>,
    private val drafts: SnapshotStateMap<String, RetentionRuleDraft>,
    private val history: MutableState<List<RetentionRun>?>,
    private val hold: RetentionHold,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                // An invalid release reason is shown as an error instead of being sent.
                val payload = runCatching { legalHoldReleasePayload(releaseReason.value) }
                payload.fold(
                    onSuccess = { body ->
                        writeRetentionSettings(
                            scope,
                            settings,
                            fresh,
                            busy,
                            loading,
                            pending,
                            error,
                            notice,
                            reviewed,
                            onSessionExpired,
                            workspaceId,
                            api,
                            confirmation,
                            releaseHold,
                            releaseOpen,
                            drafts,
                            history,
                            RetentionCommand("release_hold", body, hold.id),
                        )
                    },
                    onFailure = { error.value = it.message },
                )
            },
            enabled = enabled,
            content = { Text("Release") },
        )
    }
}
