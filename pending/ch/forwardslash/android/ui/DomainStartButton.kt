/*
 * Confirm button for a held domain command. A click hands the held command, together with the
 * shared state, coroutine scope, api, confirmation and reload states, to
 * domainSettingsScreenStart. The button is enabled only when the caller passes enabled and
 * canStartWorkspaceDomainCommand accepts the command against the current rows, role, tracking,
 * rate and freshness.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomainCommand
import ch.forwardslash.android.data.canStartWorkspaceDomainCommand
import kotlinx.coroutines.CoroutineScope

private class DomainStartButton(
    private val state: DomainSettingsState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val held: WorkspaceDomainCommand,
    private val enabled: Boolean,
    private val confirmation: MutableState<WorkspaceDomainCommand?>,
    private val reload: MutableState<Int>,
) : Function2<Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The attached entry for the held domainId is passed to the check only when that id is in
        // attachedFresh. Otherwise null is passed, so an attachment that is not fresh never counts
        // toward enabling.
        TextButton(
            {
                domainSettingsScreenStart(state, scope, confirmation, onSessionExpired, workspaceId, api, reload, held)
            },
            enabled =
                enabled &&
                    canStartWorkspaceDomainCommand(held, state.rows, state.role, state.tracking, state.rate, state.fresh, false, state.attached[held.domainId].takeIf { held.domainId in state.attachedFresh }),
        ) { Text("Confirm") }
    }
}
