/*
 * Shows a cancel button that clears the pending removal.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun String.ClearRemovalButton(removalState: MutableState<String?>) {
    val clearRemoval: () -> Unit = remember(this) {
        {
            // Clears only when the pending removal still equals the receiver, so a removal later
            // set for another key stays.
            if (removalState.value == this) {
                removalState.value = null
            }
        }
    }
    TextButton(onClick = clearRemoval) { Text("Abbrechen") }
}
