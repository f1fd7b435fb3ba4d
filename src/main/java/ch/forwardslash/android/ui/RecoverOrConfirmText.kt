/*
 * Labels the confirm button inside a row: "Recover exact creation" while recovering, otherwise
 * plain "Confirm".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RecoverOrConfirmText(recovering: Boolean) {
    Text(if (recovering) "Recover exact creation" else "Confirm")
}
