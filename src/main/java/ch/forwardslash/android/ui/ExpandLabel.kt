/*
 * Supplies row-scoped content for a toggle whose label follows a shared expanded flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpandLabel(
    private val expanded: MutableState<Boolean>,
) {
    val content: @Composable RowScope.() -> Unit = {
        ExpandLabelText(expanded)
    }
}

@Composable
private fun ExpandLabelText(
    expanded: MutableState<Boolean>,
) {
    // Reading expanded.value here subscribes this composable to the flag, so the label recomposes
    // whenever the flag flips.
    Text(if (expanded.value) "Hide setup" else "Show setup")
}
