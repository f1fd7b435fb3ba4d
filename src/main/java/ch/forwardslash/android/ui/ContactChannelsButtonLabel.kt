package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label used by [ContactDetailScreen].
 */
internal val ContactChannelsButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Manage contact channels / review original request")
}
