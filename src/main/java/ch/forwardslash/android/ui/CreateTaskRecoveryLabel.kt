/*
 * Shows a fixed label for creating a task with recovery; callable only within RowScope content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateTaskRecoveryLabel() {
    Text("Create a task with retained original recovery")
}
