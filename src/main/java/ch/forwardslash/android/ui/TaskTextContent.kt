/*
 * Composable row content that renders the captured task's text in the current MaterialTheme
 * bodyLarge typography, invoked with the RowScope of its row.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.CrmTask

internal class TaskTextContent(
    private val task: CrmTask
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            task.text,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
