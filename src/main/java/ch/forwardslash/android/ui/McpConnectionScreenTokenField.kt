/*
 * Masked single-line field for entering the MCP secret, bound to the shared token holder.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable
internal fun LazyItemScope.McpConnectionScreenTokenField(
    state: NativeMcpWorkflowState,
    token: MutableState<String>,
) {
    OutlinedTextField(
        value = token.value,
        onValueChange = { if (!state.busy && !state.loading) token.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { SecretLabel() },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}
