/*
 * Renders a Cancel text button that closes the release dialog by setting releaseOpen to false and
 * is clickable only while idle.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ReportReleaseCancelButton(
  private val releaseOpen: MutableState<Boolean>,
  private val idle: Boolean,
) {
  @Composable
  operator fun invoke() {
    // Keyed only on releaseOpen, since idle affects just the enabled flag.
    val onClick = remember(releaseOpen) { {
      releaseOpen.value = false
    } }
    TextButton(
      onClick = onClick,
      enabled = idle,
      content = { Text("Cancel") },
    )
  }
}
