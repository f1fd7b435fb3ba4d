/*
 * Renders a Close button that only sets releaseOpen to false. The remembered handler is rebuilt
 * only when a different state holder is passed in.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EmailSettingsDismissButton(releaseOpen: MutableState<Boolean>) {
    val onDismiss: () -> Unit = remember(releaseOpen) {
        {
            releaseOpen.value = false
        }
    }
    TextButton(onClick = onDismiss) { Text("Close") }
}
