/*
 * Renders the confirm button of the create-page dialog. Clicking closes the dialog and turns the
 * typed title and the chosen preset into a create command. That command is stored in confirmation
 * rather than run directly.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.PageCommand
import org.json.JSONObject

internal class CreateDialog(
    val createOpen: MutableState<Boolean>,
    val selected: MutableState<String?>,
    val createTitle: MutableState<String>,
    val preset: MutableState<String>,
    val enabled: Boolean,
    val confirmation: MutableState<PageCommand?>,
) {

    @Composable
    fun Content() {
        val createTitleValue = createTitle.value
        val onConfirm = remember(createOpen, selected, createTitle, preset) {
            {
                createOpen.value = false
                // The title is trimmed only here, so "  Notes " is sent as "Notes". The button's
                // non-blank check guarantees that the trimmed title is never empty.
                val payload = JSONObject()
                    .put("title", createTitle.value.trim())
                    .put("preset", preset.value)
                val command = pageCommand(selected, "create", payload)
                confirmation.value = command
            }
        }
        TextButton(
            onClick = onConfirm,
            enabled = enabled && createTitleValue.isNotBlank(),
            content = PagesScreenSingletons.lambda_29
        )
    }
}
