/*
 * Renders caller-supplied text as a composable label, taking the same RowScope argument as the
 * status label.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RegenerateLabel(private val regenerateLabel: String) {

  @Composable
  operator fun invoke(scope: RowScope) {
    Text(regenerateLabel)
  }
}
