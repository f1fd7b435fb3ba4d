/*
 * Shows a period value as row text, turning each underscore into a space, so "a_b" reads "a b".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.NativeOpportunityPeriodText(period: String) {
    Text(period.replace('_', ' '))
}
