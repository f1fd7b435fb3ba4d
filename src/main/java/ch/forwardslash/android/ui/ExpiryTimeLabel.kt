/*
 * Shows only the time part of the expiry in ISO form, such as 14:30, with seconds added when they
 * are nonzero.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDateTime

internal fun expiryTimeLabel(local: LocalDateTime): @Composable RowScope.() -> Unit = {
    Text("Expiry time: ${local.toLocalTime()}")
}
