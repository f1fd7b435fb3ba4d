/*
 * Renders the dismiss button of the release dialog: it sets releaseOpen to false and stays
 * disabled while the state is busy.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ReleaseCancelButton(state: TemplateSettingsState, releaseOpen: MutableState<Boolean>) {
    TextButton({ releaseOpen.value = false }, enabled = !state.busy, content = { Text("Keep reviewing") })
}
