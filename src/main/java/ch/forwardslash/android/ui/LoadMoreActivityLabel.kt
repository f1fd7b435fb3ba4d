/*
 * Labels the load-more button from the shared loading flag, showing an ellipsis-ended "Loading"
 * while a fetch runs and "Load more activity" otherwise.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LoadMoreActivityLabel(activityLoading: MutableState<Boolean>) {
    Text(if (activityLoading.value) "Loading\u2026" else "Load more activity")
}
