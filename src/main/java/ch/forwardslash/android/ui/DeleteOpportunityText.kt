/*
 * Shows a fixed delete-opportunity label in the current MaterialTheme's error colour instead of
 * the default text colour, callable only within a RowScope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DeleteOpportunityText() {
    Text(
        "Delete opportunity",
        color = MaterialTheme.colorScheme.error,
    )
}
