/*
 * Picks the caption for a slide's video button, offering to restore a draft when the workspace
 * holds a parked video for this presentation, snapshot and slide row.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlide
import ch.forwardslash.android.data.NativePageSlideSnapshot

internal class VideoDraftLabel(
    private val typedSource: NativePageSlideSnapshot?,
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val typed: NativePageSlide,
) {
    @Composable
    fun RowScope.TextButtonContent() {
        Text(
            if (typedSource != null &&
                api.nativePageWorkspace.parkedVideo(presentation, typedSource, typed.row) != null
            ) {
                "Restore Video draft"
            } else {
                "Video settings"
            },
        )
    }
}
