/*
 * Labels the review button: a document import review without a page id, otherwise a whole Page
 * replacement review.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewButtonLabel(pageId: String?) {
    Text(if (pageId == null) "Review document import" else "Review whole Page replacement")
}
