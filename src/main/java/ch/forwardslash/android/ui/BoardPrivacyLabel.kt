/*
 * Labels the privacy review action: privacy exactly "private" offers making the board public, and
 * any other value offers private.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeTaskBoard

internal class BoardPrivacyLabel(private val board: NativeTaskBoard) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (board.privacy == "private") "Review making Board public" else "Review making Board private")
    }
}
