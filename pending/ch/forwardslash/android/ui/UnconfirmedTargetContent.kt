/*
 * Renders a card for a target write command whose outcome is not yet known, showing what it
 * targeted and offering two actions that are enabled only while idle is true. The retry button
 * hands the held command itself to write, together with the shared archiveReview and reload
 * states. The refresh button calls load with readOnly = true and shares archiveReview and
 * releaseOpen.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TargetWriteCommand
import ch.forwardslash.android.data.TargetWriteReview

import kotlinx.coroutines.CoroutineScope

@Composable
private fun UnconfirmedTargetContent(
    held: TargetWriteCommand,
    state: TargetSettingsState,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    onSelect: (String) -> Unit,
    archiveReview: MutableState<TargetWriteReview?>,
    reload: MutableState<Int>,
    releaseOpen: MutableState<Boolean>,
    idle: Boolean,
) { FsCard {
    // The column is capped at 280 dp and scrolls, so a long payload text cannot push the card past
    // that height.
    Column(
        modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    Text("Unconfirmed Target ${held.action}", style = MaterialTheme.typography.titleMedium)
    // The title falls back from the baseline name to the draft name, and then to New Target when
    // neither exists.
    Text(held.baseline?.name ?: held.draft?.name ?: "New Target")
    held.baseline?.let { Text("Captured revision: ${it.version}") }
    held.payload?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    Text("The original command is frozen across navigation. Refreshed values do not prove its outcome; retries use the original values and key.")
    // This passes held itself rather than a command rebuilt from current state, so a retry sends
    // the same command shown above.
    TextButton(onClick = { write(state, scope, archiveReview, onSessionExpired, onSelect, api, workspaceId, reload, held) }, enabled = idle) { Text("Check / Retry same command") }
    TextButton(onClick = {
        load(state, scope, releaseOpen, archiveReview, onSessionExpired, api, workspaceId, readOnly = true)
    }, enabled = idle) { Text("Refresh read-only context") }
}
} }
