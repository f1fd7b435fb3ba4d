package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Add-company button label. */
internal val AddCompanyLabel: @Composable RowScope.() -> Unit = { Text("Add company") }
