/*
 * The review buttons' texts: the recipient review's (a progress label while reviewing is true), the
 * campaign builder review's and the page import review's.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CampaignBuilderReview

@Composable
private fun RowScope.ReviewButtonLabel(reviewing: MutableState<Boolean>) {
    Text(if (reviewing.value) "Reviewing…" else "Run recipient review")
}

/** Chooses the button text from the review kind. */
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

/**
 * Labels the review button: a document import review without a page id, otherwise a whole Page
 * replacement review.
 */
@Composable
internal fun RowScope.ReviewButtonLabel(pageId: String?) {
    Text(if (pageId == null) "Review document import" else "Review whole Page replacement")
}
