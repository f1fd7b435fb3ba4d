/*
 * Shows one opportunity as a button that passes the whole opportunity to the callback, plus an
 * optional muted line of status and value.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactOpportunity
import kotlin.collections.listOfNotNull

internal class OpportunityCard(
    private val onOpenOpportunity: (ContactOpportunity) -> Unit,
    private val opportunity: ContactOpportunity
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        TextButton(onClick = { onOpenOpportunity(opportunity) }) { Text(opportunity.name) }
        // Null parts are dropped before joining, so a status with no value shows alone, and when
        // both are null the empty result hides the line.
        val meta = listOfNotNull(opportunity.status, opportunity.value).joinToString(" · ")
        if (meta.isNotBlank()) Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
