/*
 * Closes the release dialog by clearing the shared releaseOpen flag; the pending and reviewed
 * commands stay as they are.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CloseReleaseButton(releaseOpen: MutableState<Boolean>) {
    TextButton(onClick = { releaseOpen.value = false }) { Text("Close") }
}
