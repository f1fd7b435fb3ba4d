/*
 * Renders the board-creation form as a lazy list item, with a title, a public toggle, a
 * public-link permission choice and a review button. Every control's enabled flag and every write
 * to state go through idle over the same state, renderGate, render and mounted inputs. Edits
 * therefore land only while that check passes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateReview

@Composable
internal fun LazyItemScope.NativeBoardCreationItem7(
    state: NativeBoardCreationState,
    renderGate: NativeBoardCreateRenderGate,
    render: NativeBoardCreatePresentation,
    workspaceId: String,
    mounted: MutableState<Boolean>,
    review: MutableState<NativeBoardCreateReview?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title is written only if idle still holds when the edit arrives, because enabled
        // reflects only the last composition.
        OutlinedTextField(
            value = state.title,
            onValueChange = { if (idle(state, renderGate, render, mounted)) state.title = it },
            label = { Text("Board title") },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle(state, renderGate, render, mounted),
        )
        // The box is checked only when privacy is exactly "public", so any other stored value
        // shows as unchecked. Toggling writes back only "public" or "private".
        FsCheckbox(
            "Make the new Board public",
            state.privacy == "public",
            {
                if (idle(state, renderGate, render, mounted)) {
                    state.privacy = if (it) "public" else "private"
                }
            },
            enabled = idle(state, renderGate, render, mounted),
        )
        // Any permission other than "rw", including "r", is described as view-only.
        Text(
            "Public-link permission: ${if (state.permission == "rw") "Visitors may edit" else "Visitors may view"}. Workspace member access is separate.",
        )
        // The two buttons set permission to "r" or "rw". Like the other controls, each rechecks
        // idle at click time.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = { if (idle(state, renderGate, render, mounted)) state.permission = "r" },
                enabled = idle(state, renderGate, render, mounted),
            ) { Text("View only") }
            TextButton(
                onClick = { if (idle(state, renderGate, render, mounted)) state.permission = "rw" },
                enabled = idle(state, renderGate, render, mounted),
            ) { Text("Allow editing") }
        }
        // The button is disabled while idle is false. A click passes the current state, together
        // with workspaceId and the review holder, to stage.
        Button(
            onClick = { stage(state, renderGate, render, mounted, workspaceId, review) },
            enabled = idle(state, renderGate, render, mounted),
        ) { Text("Review create request") }
    }
}
