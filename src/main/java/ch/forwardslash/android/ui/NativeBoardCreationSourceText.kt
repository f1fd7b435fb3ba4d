/*
 * Shows a one-line summary of a NativeBoardCreateSource, giving how many board rows it holds and
 * whether more remain.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardCreateSource

@Composable
internal fun LazyItemScope.NativeBoardCreationSourceText(source: NativeBoardCreateSource) {
    // A non-null next reads as more existing, and null reads as the end reached.
    Text(
        "Actual tenant index: ${source.rows.size} Boards${if (source.next != null) "; more exist" else "; end reached"}. Includes archived Boards. A name, presence, or absence cannot acknowledge an unknown creation.",
        style = MaterialTheme.typography.bodySmall,
    )
}
