/*
 * Draws the text for a row-scoped slot from the shared stage: "Close" on the "matches" stage and
 * "Back" on every other stage.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ContactDuplicateReviewBackLabel(
    private val stage: MutableState<String>,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
        // When p3's 0x11 bits equal 16 and the composer is skipping, the group is skipped and the
        // stage is not read at all.
        if ((p3 and 0x11) == 16 && p2.skipping) { p2.skipToGroupEnd(); return }
        if (isTraceInProgress()) {
            traceEventStart(1297507778, p3, -1, "ch.forwardslash.android.ui.ContactDuplicateReviewDialog.<anonymous>.<anonymous> (ContactDuplicateReviewDialog.kt:203)")
        }
        Text(if (stage.value == "matches") "Close" else "Back")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
