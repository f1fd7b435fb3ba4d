/*
 * Shows fixed add-tag text; the RowScope receiver means it can only be called inside row content
 * such as a button.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AddTagLabel() = Text("Add tag")
