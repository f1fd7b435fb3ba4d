/*
 * Builds the row label for a guest access action, with fixed wording for the three known action
 * keys.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

/**
 * Any other key gets its first character uppercased with Locale.ROOT, so "pause" shows as "Pause"
 * under every device locale.
 */
internal fun actionLabel(action: String): @Composable RowScope.() -> Unit = {
    Text(
        text = when (action) {
            "rotate" -> "Rotate link"
            "expire" -> "Expire now"
            "revoke" -> "Revoke permanently"
            else -> action.replaceFirstChar { it.uppercase(Locale.ROOT) }
        },
    )
}
