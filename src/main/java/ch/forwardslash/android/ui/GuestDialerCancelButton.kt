/*
 * Renders the Cancel action that dismisses a pending guest dialer confirmation.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.GuestDialerCommand

@Composable
internal fun GuestDialerCancelButton(
    confirmation: MutableState<GuestDialerCommand?>,
    busy: MutableState<Boolean>,
) {
    // Setting confirmation to null closes the prompt. The button is disabled while busy is true.
    TextButton(
        onClick = { confirmation.value = null },
        enabled = !busy.value,
    ) { Text("Cancel") }
}
