/*
 * Shows the recover button's text, where the recovering flag chooses between recovering the
 * original creation and sending the original request.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RecoverButtonLabel(recovering: Boolean) {
    Text(
        if (recovering) {
            "Recover original creation"
        } else {
            "Send original request"
        }
    )
}
