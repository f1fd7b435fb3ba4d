/*
 * Shows a fixed label for board controls and recovery; the RowScope receiver limits its callers.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BoardControlsLabel() { Text("Board controls and original recovery") }
