/*
 * Renders the fixed message "No tasks on this board." as one Text when invoked inside a lazy list
 * item scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NativeBoardTaskLifecycleNoTasksText {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Text(text = "No tasks on this board.")
    }
}
