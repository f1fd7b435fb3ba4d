/*
 * Shows the review button's text, which switches to a progress label while reviewing is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ReviewButtonLabel(reviewing: MutableState<Boolean>) {
    Text(if (reviewing.value) "Reviewing…" else "Run recipient review")
}
