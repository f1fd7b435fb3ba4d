/*
 * Renders one target in a list as a clickable record row with its metric label, followed by its
 * progress and owner line.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.CrmTarget
import ch.forwardslash.android.data.TARGET_METRICS

@Composable
internal fun TargetRowContent(target: CrmTarget, idle: Boolean, onSelect: (String) -> Unit) {
    FsRecordRow(
        target.name,
        TARGET_METRICS[target.metric].orEmpty(),
        onClick = { if (idle) onSelect(target.id) },
    )
    TargetProgress(target)
    Text(target.ownerName ?: "Owner unavailable", style = MaterialTheme.typography.bodySmall)
}
