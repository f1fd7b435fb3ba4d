/*
 * Builds the Cancel button of the guest access form. It only clears the creating flag, leaves the
 * entered fields as they are, and is disabled while busy.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun closeButtonContent(
    creating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
): @Composable () -> Unit = {
    TextButton(
        onClick = { creating.value = false },
        enabled = busy.value.not(),
        content = { Text("Cancel") },
    )
}
