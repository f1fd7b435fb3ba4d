package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Refresh button label. */
internal val RefreshCompaniesLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }
