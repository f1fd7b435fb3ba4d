/*
 * Labels the analytics toggle from its open state: "Hide analytics" when open, otherwise "Page
 * analytics".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AnalyticsToggleLabel(analyticsOpen: MutableState<Boolean>) {
    Text(if (analyticsOpen.value) "Hide analytics" else "Page analytics")
}
