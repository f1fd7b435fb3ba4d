/*
 * Shows the Remove MCP access button, which only records a request: each tap writes a new random
 * UUID string into removalState.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.UUID

internal class McpRemovalButtonItem(
    private val state: NativeMcpWorkflowState,
    private val removalState: MutableState<String?>,
) : LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        val canRemove = state.visible && !state.busy && !state.loading
        // A fresh UUID makes every tap a distinct value, even while an earlier one is still
        // stored.
        val revokeTokenAction =
            remember { { removalState.value = UUID.randomUUID().toString() } }
        TextButton(revokeTokenAction, enabled = canRemove) { Text("Remove MCP access") }
    }
}
