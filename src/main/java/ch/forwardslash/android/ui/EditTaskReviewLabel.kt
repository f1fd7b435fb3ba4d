/*
 * Shows a fixed label for editing task fields and reviewing requests, callable only within
 * RowScope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditTaskReviewLabel() { Text("Edit task fields and review original requests") }
