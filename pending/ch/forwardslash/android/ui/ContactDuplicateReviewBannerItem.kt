/*
 * Renders one lazy-list item that shows the fixed text given at construction through FsBanner,
 * always passing true as its second argument.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ContactDuplicateReviewBannerItem(
    private val text: String,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Same skip rule as the other items: when p3's 0x11 bits equal 16 and the composer is
        // skipping, nothing is redrawn.
        if ((p3 and 0x11) == 16 && p2.skipping) { p2.skipToGroupEnd(); return }
        if (isTraceInProgress()) {
            traceEventStart(1074847229, p3, -1, "ch.forwardslash.android.ui.ContactDuplicateReviewDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContactDuplicateReviewDialog.kt:118)")
        }
        FsBanner(text, true)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
