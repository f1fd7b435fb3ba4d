/*
 * Shows only the date part of the expiry in ISO yyyy-MM-dd form, dropping the time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDateTime

internal fun expiryDateLabel(local: LocalDateTime): @Composable RowScope.() -> Unit = {
    Text("Expiry date: ${local.toLocalDate()}")
}
