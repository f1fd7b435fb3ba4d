/*
 * Picks the caption for a slide's booking button, offering to restore a draft when the workspace
 * holds a parked booking for this presentation, snapshot and slide row, and otherwise naming the
 * settings.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlide
import ch.forwardslash.android.data.NativePageSlideSnapshot

internal class BookingDraftLabel(
    private val typedSource: NativePageSlideSnapshot?,
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val typed: NativePageSlide,
) {
    @Composable
    fun RowScope.TextButtonContent() {
        Text(
            if (typedSource != null &&
                api.nativePageWorkspace.parkedBooking(presentation, typedSource, typed.row) != null
            ) {
                "Restore booking draft"
            } else {
                "Booking settings"
            },
        )
    }
}
