/*
 * Renders the "Phone numbers" section heading for a lazy list in the theme's titleMedium style.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 8 dp top padding puts space between this heading and the item that comes before it.
 */
internal val PhoneNumbersHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(text = "Phone numbers", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}
