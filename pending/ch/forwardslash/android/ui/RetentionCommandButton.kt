/*
 * Renders a text button that hands one retention command, along with the screen's shared state
 * holders, API client, coroutine scope and session-expiry callback, to writeRetentionSettings when
 * clicked. The caller builds the command and decides whether the button is enabled. The label
 * comes from RetentionCommandButtonLabel.
 */
package ch.forwardslash.android.ui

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
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState and the draft map are held by reference, so any change made through them
 * during the write reaches whatever else observes the same state; this class only forwards them.
 */
internal class RetentionCommandButton(
    private val settings: MutableState<RetentionSettings?>,
    private val fresh: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pending: MutableState<RetentionCommand?>,
    private val error: MutableState<String?>,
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
    private val command: RetentionCommand,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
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
                    command,
                )
            },
            enabled = enabled,
        ) { RetentionCommandButtonLabel(command).invoke(this) }
    }
}
