/*
 * Shows the selected target's metric, progress, UTC date range and owner status.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.CrmTarget
import ch.forwardslash.android.data.TARGET_METRICS

import java.time.Instant
import java.time.ZoneOffset

@Composable
internal fun SelectedTargetDetails(selected: CrmTarget) {
    Text(TARGET_METRICS[selected.metric].orEmpty(), style = MaterialTheme.typography.titleMedium)
    TargetProgress(selected)
    // Both bounds are parsed as ISO-8601 instants and reduced to UTC dates, and a malformed value
    // throws during composition.
    val start = Instant.parse(selected.rangeStart).atOffset(ZoneOffset.UTC).toLocalDate()
    val end = Instant.parse(selected.rangeEnd).atOffset(ZoneOffset.UTC).toLocalDate()
    Text("$start to $end (UTC, end exclusive)")
    // A missing name and an unavailable owner are flagged separately, so both notes can appear
    // together.
    Text("Owner: ${selected.ownerName ?: "Unavailable"}${if (!selected.ownerAvailable) " · no longer available" else ""}")
}
