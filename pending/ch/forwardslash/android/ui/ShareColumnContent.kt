/*
 * Lays out one share's details as text lines inside the caller's column, followed by a revocation
 * button. A missing recipient, expiry or revocation value is shown with fixed fallback text.
 * Whether the button is enabled depends on the screen's idle check and on the share's revokedAt.
 * Its click handler is a ShareActionClick built from the share, board, snapshot and shared state
 * holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ch.forwardslash.android.data.NativeBoardShare
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.NativeBoardShareSnapshot

// Card body for one share: recipient, id and permission, dates, and the action button.
@Composable
internal fun ColumnScope.ShareColumnContent(
    share: NativeBoardShare,
    gate: NativeBoardShareRenderGate,
    presentation: NativeBoardSharePresentation,
    state: NativeBoardSharesState,
    boardId: String,
    snapshot: NativeBoardShareSnapshot,
    mounted: MutableState<Boolean>,
    confirmation: MutableState<NativeBoardShareReview>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(share.email ?: "No recipient recorded")
        // Only the exact permission "rw" is shown as view and update; any other value, including
        // null, is shown as View.
        Text(share.id + " · " + if (share.permission == "rw") "View and update" else "View")
        Text("Expires: " + (share.expiresAt ?: "Not recorded") + "; revoked: " + (share.revokedAt ?: "No"))
        // Only shares that are not yet revoked can be acted on, and only while the screen is idle.
        val enabled =
            idle(state, gate, presentation, mounted) && share.revokedAt == null
        // The handler is cached per share and rebuilt only when one of these keys changes. mounted
        // and confirmation are left out of the keys because they are passed as holders, so the
        // same handler stays valid as their values change.
        val onClick =
            remember(gate, presentation, state, boardId, snapshot, share) {
                ShareActionClick(
                    state,
                    boardId,
                    snapshot,
                    share,
                    gate,
                    presentation,
                    mounted,
                    confirmation
                )
            }
        TextButton(onClick = onClick, enabled = enabled) { Text("Review revocation") }
    }
}
