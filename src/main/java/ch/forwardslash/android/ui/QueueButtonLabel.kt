/*
 * Shows the queue button's text, which switches to a submitting label while queueing is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.QueueButtonLabel(queueing: MutableState<Boolean>) {
    Text(if (queueing.value) "Submitting approval…" else "Queue eligible emails")
}
