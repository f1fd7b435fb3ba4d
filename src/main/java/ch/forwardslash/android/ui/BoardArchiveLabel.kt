/*
 * Labels the archive review action: a null archivedAt offers archiving, and any set archive time
 * offers restoring.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeTaskBoard

internal class BoardArchiveLabel(private val board: NativeTaskBoard) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (board.archivedAt == null) "Review archive" else "Review restore")
    }
}
