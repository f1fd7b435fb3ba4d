/*
 * Renders the fixed label "Review deletion" as a single Text when invoked with a Compose row
 * scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NativeBoardTaskLifecycleReviewDeletionLabel {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = "Review deletion")
    }
}
