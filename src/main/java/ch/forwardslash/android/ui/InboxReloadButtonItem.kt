/*
 * Shows a text button that asks for the email thread to load again.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.ReloadButtonItem(threadReload: MutableState<Int>) {
    // The button increments a shared counter, so every press writes a new value, even when it is
    // pressed many times in a row.
    TextButton(onClick = { threadReload.value += 1 }) { Text("Reload Email") }
}
