package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

import ch.forwardslash.android.data.NativePageDetail

internal class PublishLabel(
    private val snapshot: NativePageDetail,
) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * textButtonScope is unused; the text depends on snapshot alone.
     */
    override fun invoke(textButtonScope: RowScope, composer: Composer, i: Int) {
        sourceInformation(composer, "C287@22351L73:PagesScreen.kt#a71vsw")
        // Skips only when i and 0x11 equals 16 and the composer permits it: i = 16 keeps the old
        // label, while i = 17 redraws it.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace section opens only while tracing runs, and the end below checks the same
        // condition.
        if (isTraceInProgress()) {
            traceEventStart(
                -1929880095,
                i,
                -1,
                "ch.forwardslash.android.ui.PagesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PagesScreen.kt:287)",
            )
        }
        // Every argument after the text is taken from its default (see the mask).
        Text(
            text = if (snapshot.page.status == "published") "Unpublish" else "Publish",
            modifier = null,
            color = Color.Unspecified,
            autoSize = null,
            fontSize = TextUnit.Unspecified,
            fontStyle = null,
            fontWeight = null,
            fontFamily = null,
            letterSpacing = TextUnit.Unspecified,
            textDecoration = null,
            textAlign = null,
            lineHeight = TextUnit.Unspecified,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = Int.MAX_VALUE,
            minLines = 1,
            onTextLayout = null,
            style = null,
            composer = composer,
            0,
            0,
            0x3fffe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
