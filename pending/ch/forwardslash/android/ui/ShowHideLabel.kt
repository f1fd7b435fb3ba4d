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

import org.json.JSONObject

internal class ShowHideLabel(
    private val config: JSONObject,
) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * textButtonScope is not read; only config decides the text.
     */
    override fun invoke(textButtonScope: RowScope, composer: Composer, i: Int) {
        sourceInformation(composer, "C366@31816L58:PagesScreen.kt#a71vsw")
        // i = 16 masks to 16 with 0x11 and may skip, keeping the previous label; i = 17 masks to
        // 17 and redraws.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing is opened only while it runs, and the closing call below uses the same test.
        if (isTraceInProgress()) {
            traceEventStart(
                998550435,
                i,
                -1,
                "ch.forwardslash.android.ui.PagesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PagesScreen.kt:366)",
            )
        }
        // Every argument after the text is taken from its default (see the mask).
        Text(
            text = if (config.opt("hidden") == true) "Show" else "Hide",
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
