/*
 * Labels a dialog's dismiss button as "Close" once pendingDisableCode holds any value, and as
 * "Cancel" while it is null.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CloseOrCancelButtonContent(
    private val pendingDisableCode: MutableState<String?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = if (pendingDisableCode.value != null) "Close" else "Cancel")
    }
}
