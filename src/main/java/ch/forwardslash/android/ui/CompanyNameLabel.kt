/*
 * Shows a company reference's name as row text, falling back to a generic open prompt when the
 * name is null.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeCallRef

internal class CompanyNameLabel(private val ref: NativeCallRef) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(ref.name ?: "Open company")
    }

}
