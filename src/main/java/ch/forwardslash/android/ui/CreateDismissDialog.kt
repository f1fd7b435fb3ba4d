/*
 * Renders the dismiss button of the create-page dialog. Clicking only clears createOpen, so the
 * typed title and preset stay in their holders, and the button is disabled while busy is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CreateDismissDialog(
    val createOpen: MutableState<Boolean>,
    val busy: MutableState<Boolean>,
) {

    @Composable
    fun Content() {
        val onDismiss = remember(createOpen) { { createOpen.value = false } }
        TextButton(
            onClick = onDismiss,
            enabled = !busy.value,
            content = PagesScreenSingletons.lambda_30
        )
    }
}
