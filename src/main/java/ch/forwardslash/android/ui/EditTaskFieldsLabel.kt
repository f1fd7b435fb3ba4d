/*
 * Shows the fixed "Edit task fields" label; the RowScope receiver restricts where it is called.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.EditTaskFieldsLabel() { Text("Edit task fields") }
