/*
 * Shows a held saved-view write command whose outcome has not been confirmed, with its action, its
 * captured baseline and its optional payload. It offers two idle-gated buttons. One re-sends the
 * same held command through savedViewsScreenWrite. The other only reloads through
 * savedViewsScreenLoad. Both receive the same shared confirmation and release-open state holders,
 * so either path can update the surrounding screen.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import ch.forwardslash.android.data.SavedViewWriteCommand
import ch.forwardslash.android.data.SavedViewWriteReview

import kotlinx.coroutines.CoroutineScope

/**
 * Every field is fixed at construction. Callers build a new instance to reflect a changed idle
 * flag or a different held command.
 */
internal class SavedViewsUnconfirmedContent(
    private val held: SavedViewWriteCommand,
    private val state: SavedViewDefinitionState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val idle: Boolean,
    private val confirmationState: MutableState<SavedViewWriteReview?>,
    private val releaseOpenState: MutableState<Boolean>,
    private val reloadState: MutableState<Int>
) {
    /**
     * An extension on ColumnScope, so it runs inside a parent column. Height is capped at 260 dp
     * and given its own scroll state, so a long payload scrolls here instead of stretching the
     * parent.
     */
    @Composable
    operator fun ColumnScope.invoke(): Unit = Column(
        modifier = Modifier
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text("Unconfirmed list ${held.action}", style = MaterialTheme.typography.titleMedium)
        // The baseline is read once into a local so the same value drives both the label and the
        // ID line below. When it is null, the fixed "new list" label is shown and the ID and
        // revision line is skipped.
        val baseline = held.baseline; Text(baseline?.label ?: "New hand-picked list")
        if (baseline != null) Text("Captured ID: ${baseline.id} · revision ${baseline.version}")
        // The payload is optional and produces no text when null.
        held.payload?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text("The original command and key are frozen across Lists navigation. Refreshed values do not prove its outcome.")
        // Passes the held command with no review argument, unlike the Confirm button, which also
        // passes its review.
        TextButton(
            onClick = {
                savedViewsScreenWrite(
                    state,
                    scope,
                    confirmationState,
                    releaseOpenState,
                    onSessionExpired,
                    workspaceId,
                    api,
                    reloadState,
                    held
                )
            },
            enabled = idle,
            content = { Text("Check exact outcome") })
        // Passes no command and no reloadState, only the trailing true flag, so the held command
        // is left as it is.
        TextButton(
            onClick = {
                loadSavedViews(
                    state,
                    scope,
                    confirmationState,
                    releaseOpenState,
                    onSessionExpired,
                    workspaceId,
                    api,
                    true
                )
            },
            enabled = idle,
            content = { Text("Refresh without changing") })
    }
}
