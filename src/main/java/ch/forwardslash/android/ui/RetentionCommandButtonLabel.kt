/*
 * Picks the text for a retention command button from the command's action.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.RetentionCommand

internal class RetentionCommandButtonLabel(private val command: RetentionCommand) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // Only the exact action "rules" reads "Save rules"; every other action shows "Place hold".
        Text(if (command.action == "rules") "Save rules" else "Place hold")
    }
}
