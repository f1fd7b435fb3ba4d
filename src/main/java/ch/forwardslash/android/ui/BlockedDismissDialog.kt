/*
 * Renders the dismiss button of the release-deletion dialog. Clicking only clears
 * releaseDeleteOpen and leaves all deletion state untouched, and the button is disabled while busy
 * is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BlockedDismissDialog(
    val releaseDeleteOpen: MutableState<Boolean>,
    val busy: MutableState<Boolean>,
) {

    @Composable
    fun Content() {
        val onDismiss = remember { { releaseDeleteOpen.value = false } }
        TextButton(
            onClick = onDismiss,
            enabled = !busy.value,
            content = PagesScreenSingletons.lambda_26
        )
    }
}
