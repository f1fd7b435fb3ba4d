/*
 * Formats a linked record as one text line: its type label, its name or a placeholder, and a mark
 * when it is unavailable.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.CrmTargetLink
import ch.forwardslash.android.data.TARGET_LINK_TYPES

@Composable
internal fun RowScope.TargetLinkLabel(link: CrmTargetLink) {
    Text("${TARGET_LINK_TYPES[link.entityType]}: ${link.name ?: "Record unavailable"}${if (!link.available) " · unavailable" else ""}")
}
