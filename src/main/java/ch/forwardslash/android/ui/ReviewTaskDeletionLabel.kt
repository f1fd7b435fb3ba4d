/*
 * Shows the fixed "Review task deletion" label, callable only from content that supplies RowScope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.ReviewTaskDeletionLabel() { Text("Review task deletion") }
