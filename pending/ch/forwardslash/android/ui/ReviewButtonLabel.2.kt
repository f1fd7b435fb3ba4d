/*
 * Chooses the button text from the review kind.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.CampaignBuilderReview

@Composable()
internal fun RowScope.ReviewButtonLabel(review: CampaignBuilderReview) {
    // Only the exact strings release and replay get their own text. Every other kind falls back to
    // the saved-draft label.
    val label = when (review.kind) {
        "release" -> "Release tracking"
        "replay" -> "Replay original"
        else -> "Save reviewed draft"
    }
    Text(text = label)
}
