package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

internal class CustomDomainLabel(
    private val domainOpenDelegate: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(textButtonScope: RowScope, composer: Composer, i: Int) {
        sourceInformation(composer, "C279@21419L63:PagesScreen.kt#a71vsw")
        // With 0x11 as the mask, i = 16 lets the composer skip and keep the old text when skipping
        // is allowed. Values such as i = 0, 1 or 17 never skip.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace section is opened only while tracing runs, and the matching end below checks
        // the same condition.
        if (isTraceInProgress()) {
            traceEventStart(
                60423231,
                i,
                -1,
                "ch.forwardslash.android.ui.PagesScreen.<anonymous>.<anonymous>.<anonymous> (PagesScreen.kt:279)",
            )
        }
        // Every argument after the text is taken from its default (see the mask).
        Text(
            text = if (domainOpenDelegate.value) "Hide custom domain" else "Custom domain",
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
