/*
 * Renders a Remove button that drops this board's pending create entry from the shared lifecycle
 * state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NativeBoardTaskLifecycleItemButton(
    private val state: NativeBoardTaskLifecycleState,
    private val boardId: String,
) {
    @Composable
    operator fun invoke(
        lazy: LazyItemScope,
    ) {
                TextButton(
                    onClick = {
                        state.creates = state.creates - boardId
                    },
                    enabled = idle(state),
                ) { Text("Remove") }
    }
}
